package app.actions;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import uk.org.galrivio.log.LogManager;

/**
 * Logs load errors of a data connector page.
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
        LogManager.getLogger("DataConnector").error("load: %s, %s, error %s: %s",
                this.connector.getName(), request.getUrl(), error.getErrorCode(), error.getDescription());
    }
}
