/*
 * Receives the value a web widget's evaluateJavascript call hands back and writes it to the debug
 * log with the widget's description.
 */
package app.media;

import android.webkit.ValueCallback;

import uk.org.galrivio.log.LogManager;

/**
 * Logs what a script evaluated in a web widget returned.
 */
public final class JsResultCallback implements ValueCallback<String>
{
    public final WebViewMedia media;
    /**
     * Tells which call produced the result; it is only logged, never used to branch.
     */
    public final int kind;

    public JsResultCallback(WebViewMedia media, int kind)
    {
        this.media = media;
        this.kind = kind;
    }

    @Override
    public void onReceiveValue(String value)
    {
        LogManager.getLogger("XFA:WebView").debug("evaluateJavascript: %s, call %s, result: %s", this.media.describe(), this.kind, value);
    }
}
