package actions;

import org.w3c.dom.Element;

import app.actions.DataConnector;

/**
 * Builds data connectors from the schedule's &lt;dataConnector&gt; elements.
 */
public final class DataConnectorFactory
{
    /**
     * A connector from the attributes id, dataSetId and js.
     */
    public static DataConnector create(Element element)
    {
        DataConnector connector = new DataConnector();
        connector.id = Integer.parseInt(element.getAttribute("id").trim());
        connector.dataSetId = element.getAttribute("dataSetId");
        connector.js = element.getAttribute("js");
        return connector;
    }
}
