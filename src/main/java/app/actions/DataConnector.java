package app.actions;

import android.webkit.WebView;

/**
 * A scheduled data connector: script js (a library file) run for data set dataSetId in a hidden
 * WebView. Two connectors are the same when their ids are.
 */
public class DataConnector
{
    public int id;
    public String dataSetId;
    public String js;
    public WebView webView;

    public String getName()
    {
        return "DataConnector " + this.id + " (dataSetId " + this.dataSetId + ")";
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof DataConnector && ((DataConnector) other).id == this.id;
    }

    @Override
    public int hashCode()
    {
        return Integer.hashCode(this.id);
    }
}
