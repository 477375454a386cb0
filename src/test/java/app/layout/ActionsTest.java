/*
 * Drives a running player through a PlayerRig and checks how interactive actions change what
 * plays. The actions arrive as PlayerEvents, webhook triggers and duration events posted on the
 * EventBus, as taps made through the host's user steps, and as data connectors attached by the
 * schedule. playLayoutTen builds a shared fixture of three layouts and a schedule, then waits for
 * layout 10. Most checks then read the widget showing in region 1 through rig.widget. Each action
 * is followed by settle, so every assertion sees the result of the step before it.
 */
package app.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import app.actions.Action;
import app.actions.DataConnectorJsBridge;
import app.geometry.Bounds;
import app.events.PlayerEvent;
import app.events.ScheduleEvent;
import app.events.WebHookDurationActionEvent;
import app.events.WebHookTriggerActionEvent;
import app.media.Media;
import app.media.WebViewMedia;
import de.greenrobot.event.EventBus;
import status.StatusReporter;
import stubs.cms.CmsServer;
import uk.org.galrivio.player.host.UserSteps;
import uk.org.galrivio.xmds.Configuration;

/**
 * Interactive actions, webhooks and data connectors of a playing schedule.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest
{
    /**
     * Schedule attributes appended to schedule-level actions and connectors: a wide from/to window
     * and priority 0, so the entries are in force whenever the schedule is assessed.
     */
    private static final String DATES = " fromdt=\"2000-01-01 00:00:00\" todt=\"2100-01-01 00:00:00\" priority=\"0\"";

    /**
     * Each test assigns the rig before doing anything else, because tearDown stops it
     * unconditionally.
     */
    private PlayerRig rig;

    @After
    public void tearDown()
    {
        this.rig.stop();
    }

    /**
     * Builds an image widget with the given actions XML nested inside it. Its duration of 100 is
     * seconds: the duration test expects endTime to be startTime + 100_000 ms.
     */
    private static String image(int id, String actions)
    {
        return "<media id=\"" + id + "\" type=\"image\" duration=\"100\"><options><uri>logo.png</uri></options>" + actions + "</media>";
    }

    /**
     * Every region built here has id 1, so actions and assertions refer to region "1" and targetId
     * 1.
     */
    private static String region(String media)
    {
        return "<region id=\"1\" width=\"50\" height=\"50\" top=\"0\" left=\"0\">" + media + "</region>";
    }

    /** Layout 10 (region 1: 101, 102 with a webhook and a touch action, 103; drawer: 901), 20 and 30 ("promo"). */
    private void playLayoutTen(String prefs, String scheduleExtra) throws Exception
    {
        // The prefs string seeds the player's preferences, for example the command list used by
        // the command action.
        this.rig = new PlayerRig(prefs);
        // Both actions move region 1 to its next widget. One fires on webhook code "skip" and one
        // on a touch, and both are sourced from widget 102, so they work only while 102 shows.
        String skip = "<actions><action triggerType=\"webhook\" triggerCode=\"skip\" source=\"widget\" sourceId=\"102\" type=\"next\" target=\"region\" targetId=\"1\"/>"
                + "<action triggerType=\"touch\" source=\"widget\" sourceId=\"102\" type=\"next\" target=\"region\" targetId=\"1\"/></actions>";
        // Widget 901 sits in the drawer rather than in the region's playlist, so only navWidget
        // brings it on screen.
        this.rig.layout(10, region(image(101, "") + image(102, skip) + image(103, "")) + "<drawer id=\"9\">" + image(901, "") + "</drawer>");
        this.rig.layout(20, region(image(2001, "")));
        // Layout 30 is written by hand so that it can carry the code "promo". It is not in the
        // schedule and plays only when navLayout asks for that code.
        this.rig.write("30.xlf", "<layout code=\"promo\" width=\"100\" height=\"100\">" + region(image(3001, "")) + "</layout>");
        // The extra XML is carried into the schedule: schedule-level actions here, data connectors
        // elsewhere.
        this.rig.schedule(10, new int[] {10, 20}, scheduleExtra);
        this.rig.start();
        // The layout codes come with the CMS's required-files list
        new StatusReporter(this.rig.app).saveRequiredFiles(new CmsServer(0, this.rig.library).requiredFiles());
        this.rig.waitForLayout(10);
    }

    /**
     * The one code argument fills both layoutCode and command, so it serves both navLayout (a
     * layout code) and command (a command code). Screen-targeted actions pass 0 for the region and
     * the widget.
     */
    private static Action action(String type, String target, int regionName, int widgetId, String code)
    {
        Action action = new Action();
        action.type = type;
        action.target = target;
        action.regionName = regionName;
        action.widgetId = widgetId;
        action.layoutCode = code;
        action.command = code;
        return action;
    }

    /** Runs the action and waits until the next one may run. */
    private void run(Action action)
    {
        EventBus.getDefault().post(new PlayerEvent(action));
        settle();
    }

    private void settle()
    {
        // Waits until the display manager's executingAction flag drops, so that the next posted
        // action is not dropped as a duplicate.
        this.rig.idleUntil("actions to settle", () -> !this.rig.dm.executingAction);
        this.rig.idleUntil("a moment", () -> true);
    }

    @Test
    public void eachActionTypeChangesWhatPlaysOneAtATime() throws Exception
    {
        // Defines command "hello" as an intent broadcast whose action and "from" extra the
        // broadcast check below looks for.
        playLayoutTen("commands=[{\"code\":\"hello\",\"commandString\":\"intent|org.example.HELLO|from,action\"}]", "");

        // Two at once: the second arrives while the first is handled and is dropped
        EventBus.getDefault().post(new PlayerEvent(action("next", "region", 1, 0, "")));
        EventBus.getDefault().post(new PlayerEvent(action("next", "region", 1, 0, "")));
        settle();
        // Only one "next" took effect: 101 moved to 102 and not on to 103.
        assertEquals("102", this.rig.widget("1"));

        run(action("previous", "region", 1, 0, ""));
        assertEquals("101", this.rig.widget("1"));

        // navWidget with widget id 901 puts the drawer widget into region 1.
        run(action("navWidget", "region", 1, 901, ""));
        assertEquals("901", this.rig.widget("1"));

        run(action("command", "screen", 0, 0, "hello"));
        // The command has no visible effect, so the test idles until an intent with the expected
        // action and a "from" extra equal to "action" has been broadcast.
        this.rig.idleUntil("the command's broadcast", () -> shadowOf(this.rig.app).getBroadcastIntents().stream()
                .anyMatch(i -> "org.example.HELLO".equals(i.getAction()) && "action".equals(i.getStringExtra("from"))));

        run(action("next", "screen", 0, 0, ""));
        this.rig.waitForLayout(20);

        run(action("previous", "screen", 0, 0, ""));
        this.rig.waitForLayout(10);

        // navLayout finds layout 30 by its code "promo", whose codes came from the required files
        // saved earlier.
        run(action("navLayout", "screen", 0, 0, "promo"));
        this.rig.waitForLayout(30);
    }

    @Test
    public void webhookTriggersRunTheirActionWidgetSourcedOnesOnlyWhileTheWidgetShows() throws Exception
    {
        // A schedule-sourced webhook action, with no widget, that navigates to the layout coded
        // "promo".
        playLayoutTen("", "<actions><action triggerType=\"webhook\" triggerCode=\"promo\" source=\"schedule\" type=\"navLayout\""
                + " target=\"screen\" layoutCode=\"promo\"" + DATES + "/></actions>");
        // Widget 102 is not showing yet
        hook("skip");
        // Still 101: the "skip" action belongs to widget 102, which is not showing, so the hook is
        // ignored.
        assertEquals("101", this.rig.widget("1"));

        run(action("next", "region", 1, 0, ""));
        assertEquals("102", this.rig.widget("1"));
        hook("skip");
        // With 102 showing, "skip" runs next on region 1: 102 becomes 103.
        assertEquals("103", this.rig.widget("1"));

        // A schedule's webhook action
        this.rig.idleUntil("the schedule's actions", () -> this.rig.dm.triggerActions.size() == 1);
        hook("promo");
        this.rig.waitForLayout(30);
    }

    @Test
    public void aTapRunsTheTouchActionWhoseAreaHoldsItAWidgetsOnlyWhereTheWidgetShows() throws Exception
    {
        playLayoutTen("", "");
        Bounds area = this.rig.region("1").getBounds();
        // A point one pixel inside the top-left corner of region 1 as it lies on screen.
        String inside = "tap:" + (area.left + 1) + "," + (area.top + 1);
        // Widget 102 is not showing yet
        tap(inside);
        assertEquals("101", this.rig.widget("1"));

        run(action("next", "region", 1, 0, ""));
        // This tap falls one pixel past the region's right edge, so no touch action matches and
        // 102 stays.
        tap("tap:" + (area.left + area.width + 1) + "," + (area.top + 1));
        assertEquals("102", this.rig.widget("1"));
        tap(inside);
        assertEquals("103", this.rig.widget("1"));
    }

    @Test
    public void aTouchActionsOwnAreaIsScaledWithItsLayout() throws Exception
    {
        this.rig = new PlayerRig("");
        // Layout 40 is 200x100. Its layout-sourced touch action covers left 100 to 200 in layout
        // units, which is the right half.
        this.rig.write("40.xlf", "<layout width=\"200\" height=\"100\">" + region(image(101, "") + image(102, ""))
                + "<actions><action triggerType=\"touch\" source=\"layout\" sourceId=\"40\" type=\"next\" target=\"region\" targetId=\"1\""
                + " top=\"0\" left=\"100\" width=\"100\" height=\"100\"/></actions></layout>");
        this.rig.schedule(40, new int[] {40}, "");
        this.rig.start();
        this.rig.waitForLayout(40);
        // The action covers the right half of the layout as shown
        Layout shown = this.rig.current();
        // Taps are made at mid-height, at a quarter and at three quarters of the shown width, with
        // the layout's screen offsets added, so they land in the left and the right half whatever
        // the scale.
        int y = shown.offsetTop + shown.height / 2;
        tap("tap:" + (shown.offsetLeft + shown.width / 4) + "," + y);
        // A tap in the left half misses the action's area and widget 101 stays.
        assertEquals("101", this.rig.widget("1"));
        tap("tap:" + (shown.offsetLeft + shown.width * 3 / 4) + "," + y);
        assertEquals("102", this.rig.widget("1"));
    }

    /** A tap on the screen, as the host's user step makes it. */
    private void tap(String step) throws Exception
    {
        // The step string has the form "tap:x,y" in screen pixels and is run against the Player
        // activity.
        UserSteps.run(this.rig.controller.get(), step);
        settle();
    }

    /** A webhook as XMR delivers it. */
    private void hook(String code)
    {
        WebHookTriggerActionEvent event = new WebHookTriggerActionEvent();
        // Only the code is set. The player looks it up among the webhook actions it has
        // registered.
        event.triggerCode = code;
        EventBus.getDefault().post(event);
        settle();
    }

    @Test
    public void webhookDurationsExtendSetOrExpireTheShowingWidget() throws Exception
    {
        playLayoutTen("", "");
        Media widget = this.rig.region("1").getCurrentMedia();
        // Widget 101 has run for its full 100 s: endTime = startTime + 100_000 ms.
        assertEquals(widget.startTime + 100_000L, widget.endTime);

        duration("extend", 50);
        // "extend" by 50 s adds to the current end: 100_000 + 50_000 = 150_000 ms after the start.
        assertEquals(widget.startTime + 150_000L, widget.endTime);

        duration("set", 20);
        // "set" to 20 s replaces the duration and still counts from startTime, giving start +
        // 20_000 ms.
        assertEquals(widget.startTime + 20_000L, widget.endTime);

        duration("expire", 0);
        // "expire" ends widget 101 at once, so region 1 moves on to 102.
        assertEquals("102", this.rig.widget("1"));
    }

    private void duration(String trigger, int seconds)
    {
        WebHookDurationActionEvent event = new WebHookDurationActionEvent();
        // The trigger id is the id of widget 101, which is the one showing.
        event.triggerId = 101;
        event.trigger = trigger;
        event.duration = seconds;
        EventBus.getDefault().post(event);
        this.rig.idleUntil("a moment", () -> true);
    }

    @Test
    public void dataConnectorsAreAddedAndRemovedAsTheScheduleChangesAndKeptOtherwise() throws Exception
    {
        this.rig = new PlayerRig("");
        // An empty script file that every connector's js attribute names, so the file exists in
        // the library.
        this.rig.write("dc.js", "");
        // A webpage widget, so the region's media is a WebViewMedia whose WebView can receive
        // notifyData.
        this.rig.layout(10, region("<media id=\"11\" type=\"webpage\" duration=\"100\"><options><uri>page.html</uri></options></media>"));
        this.rig.schedule(10, new int[] {10}, connectors(1));
        this.rig.start();
        this.rig.waitForLayout(10);
        this.rig.idleUntil("connector 1", () -> connectorView(1) != null);
        WebView one = connectorView(1);
        ShadowWebView shadow = shadowOf(one);
        // Each connector runs in its own WebView, which loads data_connector.html from the
        // player's local URL.
        assertEquals(Configuration.getLocalUrl() + "data_connector.html", shadow.getLastLoadedUrl());

        // The page's script tells the player, through the bridge, that a widget has new data
        ((DataConnectorJsBridge) shadow.getJavascriptInterface("Android")).notifyHost("11");
        WebView page = ((WebViewMedia) this.rig.region("1").getCurrentMedia()).webView;
        // The bridge call reaches the widget's page as JavaScript that includes notifyData("11").
        this.rig.idleUntil("the widget to be told", () -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).contains("notifyData(\"11\")"));

        reschedule(connectors(1, 2));
        this.rig.idleUntil("connector 2", () -> connectorView(2) != null);
        // Adding connector 2 keeps connector 1's view as the same instance rather than rebuilding
        // it.
        assertSame(one, connectorView(1));
        WebView two = connectorView(2);

        reschedule(connectors(2));
        this.rig.idleUntil("connector 1 to go", () -> connectorView(1) == null);
        // Dropping connector 1 removes its view from the scene, while connector 2's view stays and
        // only one connector is left in the display manager.
        assertNull(one.getParent());
        assertSame(two, connectorView(2));
        assertEquals(1, this.rig.dm.dataConnectors.size());
    }

    private String connectors(int... ids)
    {
        StringBuilder xml = new StringBuilder("<dataConnectors>");
        for (int id : ids)
        {
            // Each connector gets dataSetId = id * 7, so connectors(1, 2) yields dataSetIds 7 and
            // 14, all with the same script and window.
            xml.append("<connector id=\"").append(id).append("\" dataSetId=\"").append(id * 7).append("\" js=\"dc.js\"").append(DATES).append("/>");
        }
        return xml.append("</dataConnectors>").toString();
    }

    private void reschedule(String connectors) throws Exception
    {
        // Waits until any earlier schedule update has been processed before rewriting the
        // schedule, then posts ScheduleEvent to have the new one assessed.
        this.rig.idleUntil("the last assessment", () -> !this.rig.dm.scheduleUpdatePending);
        this.rig.schedule(10, new int[] {10}, connectors);
        EventBus.getDefault().post(new ScheduleEvent());
    }

    /** The hidden data connector view on the scene, or null. */
    private WebView connectorView(int id)
    {
        // findViewWithTag searches the cast view and its descendants for a tag such as
        // "2_dataConnector". Once that view has been removed the helper returns null.
        View view = ((ViewGroup) this.rig.dm.scene.d).findViewWithTag(id + "_dataConnector");
        return view instanceof WebView ? (WebView) view : null;
    }
}
