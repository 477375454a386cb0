/*
 * Routes every WebView resource request, from both the request-object callback and the older
 * URL-string callback, to one WebResourceHandler, whose result becomes the response. Under
 * WebViewClient rules, a null result lets the WebView load the resource itself.
 */
package app.runnables;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.webkit.WebViewClientCompat;

import app.layout.WebResourceHandler;

public final class InterceptWebViewClient extends WebViewClientCompat {
    public final WebResourceHandler handler;

    public InterceptWebViewClient(WebResourceHandler handler) {
        this.handler = handler;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return this.handler.interceptRequest(request.getUrl());
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return this.handler.interceptRequest(Uri.parse(url));
    }
}
