package app.layout;

import com.google.gson.Gson;

import de.greenrobot.event.EventBus;

import org.joda.time.DateTime;
import org.json.JSONObject;

import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.player.Xibo;

/**
 * Turns XMR messages into bus events. A message is JSON {"action": "SimpleName", ...} where the
 * action names a class of app.events and the other members are that class's public fields.
 */
public final class XmrHandler
{
    public final DisplayManager displayManager;

    public XmrHandler(DisplayManager displayManager)
    {
        this.displayManager = displayManager;
    }

    public void onMessage(String json)
    {
        Xibo.serverTime = new DateTime();
        try
        {
            String action = new JSONObject(json).getString("action");
            // Only a plain class name, so nothing outside app.events can be named.
            if (!action.matches("[A-Za-z][A-Za-z0-9_]*"))
            {
                LogManager.getLogger("XFA:XMR").error("onMessage: invalid action %s", action);
                return;
            }
            Class<?> eventClass = Class.forName("app.events." + action);
            Object event = new Gson().fromJson(json, eventClass);
            LogManager.getLogger("XFA:XMR").info("onMessage: %s", action);
            EventBus.getDefault().post(event);
        }
        catch (ClassNotFoundException e)
        {
            LogManager.getLogger("XFA:XMR").error("onMessage: unknown action in %s", json);
        }
        catch (Exception e)
        {
            LogManager.getLogger("XFA:XMR").error("onMessage: unreadable message %s, e = %s", json, e.getMessage());
        }
    }
}
