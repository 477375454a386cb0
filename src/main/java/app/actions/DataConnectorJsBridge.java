package app.actions;

import android.webkit.JavascriptInterface;

import de.greenrobot.event.EventBus;

import app.events.WidgetDataAvailableEvent;

/**
 * The data connector page's way back ("Android" in its script): it tells the player that new data
 * is there for a widget.
 */
public final class DataConnectorJsBridge
{
    @JavascriptInterface
    public void notifyHost(String widgetId)
    {
        WidgetDataAvailableEvent event = new WidgetDataAvailableEvent();
        event.widgetId = widgetId;
        EventBus.getDefault().post(event);
    }
}
