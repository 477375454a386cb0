/*
 * Runs a sync group over loopback inside one process. A lead SyncManager, registered on the shared
 * EventBus, publishes on a free port, and a follower Player activity subscribes to it by the
 * lead's address. The test object also registers, recording timed layout starts, schedule requests
 * and widget starts so each case can wait on them. The follower's schedule holds its own layout 6
 * and sync layout 5 under scheduleid 55; the lead's events are posted by hand, and the main
 * looper's clock is moved explicitly to check start ticks to the millisecond. tearDown resets
 * preferences, Configuration, the licence, the store and the static clock fields that would
 * otherwise carry into the next test.
 */
package app.sync;

import static app.layout.XmrTest.freePort;
import static app.layout.XmrTest.layout;
import static app.layout.XmrTest.until;
import static app.layout.XmrTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.events.HeartBeatEvent;
import app.events.LayoutStartNextEvent;
import app.events.ScheduleRequestEvent;
import app.events.SyncEndEvent;
import app.events.SyncLayoutEvent;
import app.events.SyncWidgetEvent;
import app.layout.DisplayManager;
import app.layout.DurationStore;
import app.layout.Layout;
import app.layout.PlayerRig;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.Configuration;

/**
 * A sync group on loopback: a lead SyncManager (what a lead player's DisplayManager registers)
 * and a follower player. The lead's events are posted as its LayoutManager posts them.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.app);
    /**
     * CopyOnWriteArrayList lets the event handlers append while the polling lambdas read and the
     * helper clears it.
     */
    private final List<LayoutStartNextEvent> timedStarts = new CopyOnWriteArrayList<>();
    private final AtomicInteger scheduleRequests = new AtomicInteger();
    private final List<SyncWidgetEvent> widgetStarts = new CopyOnWriteArrayList<>();
    /**
     * The lead side is only its SyncManager, with no player around it; it is built in
     * startFollower from the lead settings.
     */
    private SyncManager lead;
    private ActivityController<Player> controller;
    /**
     * The follower player's DisplayManager, taken from the activity's scheduleManager field.
     */
    private DisplayManager follower;

    /** HeartBeatEvent's checks end by asking for a schedule check. */
    public void onEvent(ScheduleRequestEvent event)
    {
        this.scheduleRequests.incrementAndGet();
    }

    public void onEventMainThread(LayoutStartNextEvent event)
    {
        // Only yielding starts are kept. leadStartsSyncLayout clears the list and waits for one,
        // whose time the first test compares with the lead's tick.
        if (event.yielding)
        {
            this.timedStarts.add(event);
        }
    }

    private int current()
    {
        Layout layout = this.follower.layoutManager.currentLayout;
        // Gives -1 while no layout is current, so comparisons with 5 or 6 simply fail until one
        // shows.
        return layout == null ? -1 : layout.layoutId;
    }

    /** Like until, but runs only what is due: the clock stands still. */
    private static void settle(String what, BooleanSupplier done) throws Exception
    {
        // The 30-second limit uses wall-clock time because the looper's clock never moves here;
        // idle runs only tasks already due, so delayed posts such as the timed start stay queued.
        long end = System.currentTimeMillis() + 30000L;
        while (!done.getAsBoolean())
        {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The lead tells the followers to prepare scheduleId 55, then to start it 750 ms on; returns that tick. */
    private long leadStartsSyncLayout() throws Exception
    {
        // As the lead's 2.5 s wait ensures: the follower has prepared its own next layout first.
        until("the follower's own next layout", () -> current() == 6 && this.follower.layoutManager.nextLayout != null
            && this.follower.layoutManager.nextLayout.layoutId == 6);
        // A tick of 0 is the prepare message. Settling keeps the clock still, so the follower
        // prepares layout 5 as its next layout without any queued change firing.
        EventBus.getDefault().post(new SyncLayoutEvent(55, 0));
        settle("the sync layout prepared", () -> this.follower.layoutManager.nextLayout != null && this.follower.layoutManager.nextLayout.layoutId == 5);
        // Cleared so the wait below sees only the start produced by the second message.
        this.timedStarts.clear();
        // Given in uptime milliseconds, the same clock the follower's timed start is scheduled
        // against in the first test.
        long tick = SystemClock.uptimeMillis() + 750;
        EventBus.getDefault().post(new SyncLayoutEvent(55, tick));
        settle("the timed start", () -> !this.timedStarts.isEmpty());
        return tick;
    }

    /** Layout 5: region 1 with sync key "k" showing widgets 51 (for the given seconds), 52 and 53. */
    private void syncedLayout(int seconds) throws Exception
    {
        String media = "";
        for (int id = 51; id <= 53; id++)
        {
            // Only widget 51 takes the given duration and the others get 60 s. The third test
            // passes 1, so widget 52 starts after one second.
            media += "<media id=\"" + id + "\" type=\"image\" duration=\"" + (id == 51 ? seconds : 60) + "\"><options><uri>logo.png</uri></options></media>";
        }
        // The region's syncKey "k" is the key the SyncWidgetEvents below carry to pick this
        // region.
        write(this.app, "5.xlf", "<layout width=\"100\" height=\"100\"><region id=\"1\" syncKey=\"k\" width=\"100\" height=\"100\" top=\"0\" left=\"0\">" + media + "</region></layout>");
    }

    /** The lead's SyncManager and the follower player, which plays its own schedule (sync layouts wait for the lead) and hears the lead. */
    private void startFollower() throws Exception
    {
        // Configuration is static, so the two sides come from loading one preferences store twice:
        // first as the group lead with the publisher port, which builds the lead's SyncManager,
        // then with the lead's address as syncGroup for the follower.
        int port = freePort();
        this.prefs.edit().putString("serverAddress", "http://127.0.0.1:9").putString("serverKey", "k").putString("serverPort", freePort() + "")
            .putString("syncGroup", "lead").putString("syncPublisherPort", port + "").commit();
        Configuration.load(this.prefs, this.app, true);
        this.lead = new SyncManager(this.app);
        // The follower's syncGroup is the lead's address.
        this.prefs.edit().putString("syncGroup", "127.0.0.1").commit();
        Configuration.load(this.prefs, this.app, true);
        // Registered so the SyncLayoutEvent, SyncWidgetEvent and SyncEndEvent posted by the tests
        // reach the lead and are published to the follower.
        EventBus.getDefault().register(this.lead);
        AppState.setLicenced(this.app, true, true);
        AppState.licenceType = "full";
        syncedLayout(60);
        layout(this.app, 6);
        // Layout 6 is ordinary, while layout 5 under scheduleid 55 carries syncEvent, so the
        // follower keeps playing 6 until the lead starts 5.
        write(this.app, "schedule.xml", "<schedule><layout file=\"6\" scheduleid=\"1\" priority=\"0\" fromdt=\"2000-01-01 00:00:00\" todt=\"2100-01-01 00:00:00\"/>"
            + "<layout file=\"5\" scheduleid=\"55\" priority=\"0\" syncEvent=\"1\" fromdt=\"2000-01-01 00:00:00\" todt=\"2100-01-01 00:00:00\"/></schedule>");
        this.controller = Robolectric.buildActivity(Player.class).setup();
        this.follower = this.controller.get().scheduleManager;
        // The test registers only after the activity is set up, so layout starts during startup
        // are not recorded.
        EventBus.getDefault().register(this);

        // Layout 6 as both current and next means the follower has settled into its own loop, and
        // subscribed means it has heard the lead.
        until("the follower's own layouts and the lead's heartbeat", () -> current() == 6 && this.follower.syncManager.subscribed
            && this.follower.layoutManager.nextLayout != null && this.follower.layoutManager.nextLayout.layoutId == 6);
    }

    @Test
    public void theFollowerSwitchesAtTheLeadsTickAndReturnsToItsScheduleAtTheEndOrWhenTheLeadFallsSilent() throws Exception
    {
        startFollower();
        // The offset turns the lead's ticks into this device's: a lead 5 s behind gives +5000.
        this.follower.syncManager.receive("H", String.valueOf(SystemClock.uptimeMillis() - 5000));
        // Derived as local uptime minus the received tick: with SystemClock frozen, t − (t − 5000)
        // is exactly 5000.
        assertEquals(5000L, Xibo.clockOffset);
        // One clock here: a heartbeat heard while the clock stands still gives no offset.
        DateTime heard = Xibo.lastHeartbeat;
        // Waits for the lead's own periodic heartbeat, compared by reference so any newly stored
        // time counts; with the clock still, its tick equals local uptime.
        settle("a heartbeat", () -> Xibo.lastHeartbeat != heard);
        assertEquals(0L, Xibo.clockOffset);

        long tick = leadStartsSyncLayout();
        // The offset is now 0, so the follower schedules its start at the lead's tick unchanged.
        assertEquals(tick, this.timedStarts.get(0).time);
        // With tick = now + 750, this advances 749 ms, and layout 6 must still be current, so the
        // start is not early.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(tick - 1 - SystemClock.uptimeMillis()));
        assertEquals("not before the tick", 6, current());
        // The last millisecond reaches the tick, the delayed start runs, and layout 5 becomes
        // current.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("at the tick", 5, current());

        EventBus.getDefault().post(new SyncEndEvent());
        until("the follower's schedule after the end of sync", () -> current() == 6);

        // The same scheduleid a second time; the helper first waits again for the follower to be
        // back in its own loop.
        leadStartsSyncLayout();
        until("the sync layout again", () -> current() == 5);
        this.lead.close();
        // Read before posting so the wait below knows this heartbeat's checks have finished, since
        // the last of them asks for a schedule.
        int requests = this.scheduleRequests.get();
        EventBus.getDefault().post(new HeartBeatEvent());
        until("the heartbeat's checks", () -> this.scheduleRequests.get() > requests);
        // With the lead closed no more messages arrive, but the last one is recent, so two more
        // seconds leave layout 5 in place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("kept within five minutes of the last message", 5, current());
        // Shifting Joda time by five minutes and one second puts the last message past the limit
        // without waiting; tearDown undoes the shift.
        DateTimeUtils.setCurrentMillisOffset(5 * 60 * 1000L + 1000L);
        EventBus.getDefault().post(new HeartBeatEvent());
        // The next heartbeat's checks find the lead silent too long and send the follower back to
        // layout 6.
        until("the follower's schedule after five silent minutes", () -> current() == 6);
    }

    @Test
    public void theFollowersSyncedRegionShowsTheWidgetTheLeadStarted() throws Exception
    {
        startFollower();
        leadStartsSyncLayout();
        until("the sync layout", () -> current() == 5);
        // As the lead's region posts it when its third widget starts
        EventBus.getDefault().post(new SyncWidgetEvent(55, "k", 2, "53", SystemClock.uptimeMillis()));
        // The follower jumps straight to widget 53, although widget 51 here lasts 60 s and would
        // otherwise still be showing.
        until("the lead's widget", () -> "53".equals(this.follower.layoutManager.currentLayout.regions.get(0).getCurrentMedia().name));
    }

    public void onEvent(SyncWidgetEvent event)
    {
        // Collects every SyncWidgetEvent on the bus, including those the lead's own region posts
        // in the third test.
        this.widgetStarts.add(event);
    }

    @Test
    public void theLeadPublishesEachWidgetStartOfItsSyncedRegions() throws Exception
    {
        // Here the player itself is the lead, so its regions post the SyncWidgetEvents.
        PlayerRig rig = new PlayerRig("syncGroup=lead;syncPublisherPort=" + freePort());
        syncedLayout(1);
        rig.schedule(0, new int[0], "<layout file=\"5\" scheduleid=\"55\" priority=\"0\" syncEvent=\"1\" fromdt=\"2000-01-01 00:00:00\" todt=\"2100-01-01 00:00:00\"/>");
        // Registered before start so no widget start is missed.
        EventBus.getDefault().register(this);
        rig.start();
        // Stored in the field so tearDown destroys this rig's activity.
        this.controller = rig.controller;
        rig.idleUntil("the second widget's start", () -> this.widgetStarts.stream().anyMatch(e -> e.sequence == 1));
        SyncWidgetEvent second = this.widgetStarts.stream().filter(e -> e.sequence == 1).findFirst().get();
        assertEquals(55, second.scheduleId);
        assertEquals("k", second.syncKey);
        assertEquals("52", second.mediaId);
        // Widget 52 lasts 60 s, so it is still current, and the published tick equals the start
        // time its region recorded.
        assertEquals(rig.region("1").getCurrentMedia().startTime, second.tick);
    }

    @After
    public void tearDown()
    {
        // Removes the Joda offset the first test sets, so later tests run on the system clock.
        DateTimeUtils.setCurrentMillisSystem();
        EventBus.getDefault().unregister(this);
        if (this.lead != null)
        {
            EventBus.getDefault().unregister(this.lead);
            this.lead.close();
        }
        if (this.controller != null)
        {
            this.controller.pause().stop().destroy();
            // Idling runs tasks posted during destroy before the preferences are cleared.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Reloading from the cleared preferences resets the static Configuration both sides were
        // built from.
        this.prefs.edit().clear().commit();
        Configuration.load(this.prefs, this.app, true);
        AppState.licenceType = "none";
        // These statics outlive a test, so the store instance, clock offset and last sync and
        // heartbeat times are all reset.
        DurationStore.instance = null;
        Xibo.clockOffset = 0L;
        Xibo.lastSyncTime = null;
        Xibo.lastHeartbeat = null;
    }
}
