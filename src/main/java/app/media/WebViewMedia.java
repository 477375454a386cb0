/*
 * Shows a web widget in a WebView that is built on start, with JavaScript and DOM storage on and a
 * web view client built around a WebResourceHandler for this widget. The source is picked in
 * order: the uri option, then the text option, then the widget's own .htm page. The view is torn
 * down on stop and again before destruction, and the second teardown finds nothing to do and
 * returns.
 */
package app.media;

import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.layout.WebResourceHandler;
import app.runnables.InterceptWebViewClient;

import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.xmds.Configuration;

/**
 * Widget rendered by a WebView: the page named by the "uri" option (a web address, or a library
 * file served by the local web server), else the HTML of the "text" option, else the widget's
 * resource file "widgetId.htm" from the library.
 */
public final class WebViewMedia extends Media
{
    public WebView webView;

    public WebViewMedia()
    {
        super();
        this.isWebView = true;
    }

    @Override
    public void start(int offsetMs) throws Exception
    {
        if (this.webView == null)
        {
            createView();
        }
        super.start(offsetMs);
    }

    @Override
    public void stop()
    {
        destroyView();
        super.stop();
    }

    @Override
    public void preDestroy()
    {
        destroyView();
        super.preDestroy();
    }

    @Override
    public View getView()
    {
        return this.webView;
    }

    public void createView()
    {
        LogManager.getLogger("XFA:WebView").debug("createView: %s", describe());
        beforeCreateView();
        WebView view = new WebView(this.activity);
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setWebViewClient(new InterceptWebViewClient(new WebResourceHandler(this)));
        this.webView = view;
        afterCreateView();
        onViewReady();

        String uri = this.options.get("uri");
        String text = this.options.get("text");
        if (uri != null && !uri.isEmpty())
        {
            // Layout files carry the address URL-encoded.
            String address = Uri.decode(uri);
            if (address.startsWith("http://") || address.startsWith("https://"))
            {
                view.loadUrl(address);
            }
            else
            {
                view.loadUrl(Configuration.getLocalUrl() + address);
            }
        }
        else if (text != null && !text.isEmpty())
        {
            // With the local server URL as the base, relative links in the inline HTML resolve to
            // library files.
            view.loadDataWithBaseURL(Configuration.getLocalUrl(), text, "text/html", "UTF-8", null);
        }
        else
        {
            view.loadUrl(Configuration.getLocalUrl() + this.name + ".htm");
        }
        transitionIn();
    }

    public void destroyView()
    {
        WebView view = this.webView;
        // This makes a repeat call, such as stop followed by preDestroy, do nothing.
        if (view == null)
        {
            return;
        }
        onViewDestroyed();
        // Cleared before destroy so that getView no longer hands out the destroyed view.
        this.webView = null;
        view.destroy();
    }
}
