/*
 * Sends every console message of a data connector's WebView to the debug log, together with the
 * connector's name, source and line.
 */
package app.actions;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import uk.org.galrivio.log.LogManager;

/**
 * Sends a data connector page's console messages to the log.
 */
public final class DataConnectorChromeClient extends WebChromeClient
{
    public final DataConnector connector;
    public final int kind;

    public DataConnectorChromeClient(DataConnector connector, int kind)
    {
        this.connector = connector;
        this.kind = kind;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage message)
    {
        LogManager.getLogger("DataConnector").debug("console: %s, %s (%s:%s)",
                this.connector.getName(), message.message(), message.sourceId(), message.lineNumber());
        // Returning true tells the WebView that the message is handled, so it does not log it
        // again itself.
        return true;
    }
}
