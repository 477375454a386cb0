/*
 * Attached to a data connector's WebView. Load errors are only logged. When a page finishes
 * loading, the connector's script file and data set id are passed to the page's xiboDC.start.
 */
package app.actions;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import uk.org.galrivio.log.LogManager;

/**
 * Starts the connector's script once its host page has loaded, and logs load errors.
 */
public final class DataConnectorViewClient extends WebViewClient
{
    public final DataConnector connector;
    public final int kind;

    public DataConnectorViewClient(DataConnector connector, int kind)
    {
        this.connector = connector;
        this.kind = kind;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
    {
        // The error is only logged: the page is neither retried nor reloaded.
        LogManager.getLogger("DataConnector").error("load: %s, %s, error %s: %s",
                this.connector.getName(), request.getUrl(), error.getErrorCode(), error.getDescription());
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        // JSONObject.quote turns each value into a quoted, escaped JavaScript string literal, so
        // quotes in either value keep the call intact. The null callback discards the result, and
        // start runs again on every finished page load.
        view.evaluateJavascript("xiboDC.start(" + JSONObject.quote(this.connector.js) + ", "
                + JSONObject.quote(this.connector.dataSetId) + ");", null);
    }
}
