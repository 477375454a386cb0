package app.actions;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.geometry.Bounds;

/**
 * Builds actions from &lt;action&gt; elements whose attributes are named like Action's fields.
 */
public final class ActionFactory
{
    /**
     * One action per &lt;action&gt; element. The touch area is the element's own
     * top/left/width/height, in layout pixels scaled by the layout's scale and placed inside the
     * given box (screen pixels), or else the given box itself.
     */
    public static Collection<Action> parse(NodeList actionEls, int top, int left, int width, int height, double scale, boolean active)
    {
        ArrayList<Action> actions = new ArrayList<>();
        if (actionEls == null)
        {
            return actions;
        }

        for (int i = 0; i < actionEls.getLength(); i++)
        {
            Node node = actionEls.item(i);
            if (!(node instanceof Element))
            {
                continue;
            }

            Element element = (Element) node;
            Action action = create(element);
            action.active = active;
            if (element.hasAttribute("width") && element.hasAttribute("height"))
            {
                action.bounds = new Bounds(
                        top + (int) (intAttribute(element, "top") * scale),
                        left + (int) (intAttribute(element, "left") * scale),
                        (int) (intAttribute(element, "width") * scale),
                        (int) (intAttribute(element, "height") * scale));
            }
            else
            {
                action.bounds = new Bounds(top, left, width, height);
            }
            actions.add(action);
        }
        return actions;
    }

    /**
     * An action from one element. A region-targeted action without a regionName names the region
     * by its targetId.
     */
    public static Action create(Element element)
    {
        Action action = new Action();
        action.triggerType = element.getAttribute("triggerType");
        action.triggerCode = element.getAttribute("triggerCode");
        action.source = element.getAttribute("source");
        action.type = element.getAttribute("type");
        action.target = element.getAttribute("target");
        action.layoutCode = element.getAttribute("layoutCode");
        action.command = element.getAttribute("command");
        action.sourceId = intAttribute(element, "sourceId");
        action.widgetId = intAttribute(element, "widgetId");
        action.targetId = intAttribute(element, "targetId");
        if (element.hasAttribute("regionName"))
        {
            action.regionName = intAttribute(element, "regionName");
        }
        else if (action.target.equals("region"))
        {
            action.regionName = action.targetId;
        }
        action.active = true;
        return action;
    }

    private static int intAttribute(Element element, String name)
    {
        String value = element.getAttribute(name).trim();
        return value.isEmpty() ? 0 : Integer.parseInt(value);
    }
}
