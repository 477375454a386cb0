/*
 * Runs a Robolectric Player activity against a local MockWebServer and an XmrPublisher on a free
 * port, then checks how the player's XMR subscriber reacts. setUp commits preferences, writes
 * layouts 6 and 7 and a schedule naming 6, licences the player and registers this test on the
 * default EventBus. It then builds the activity and waits until a published heartbeat reaches the
 * subscriber. Each test publishes messages or closes the publisher and waits with until, which
 * advances the main looper so posted work can run. tearDown puts the static configuration back to
 * its defaults.
 */
package app.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import app.events.HeartBeatEvent;
import app.events.XmrReconfigureEvent;
import stubs.xmr.XmrPublisher;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.Configuration;
import uk.org.galrivio.xmr.XmrSubscriberService;

/**
 * XMR: a licensed player whose CMS (a MockWebServer for XMDS, the XMR publisher stand-in) pushes
 * messages on the player's channel.
 */
@RunWith(RobolectricTestRunner.class)
public class XmrTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.app);
    /**
     * onEvent appends here and the until lambdas read it; a copy-on-write list lets appends and
     * reads interleave without locking.
     */
    private final List<XmrReconfigureEvent> reconfigures = new CopyOnWriteArrayList<>();
    private MockWebServer cms;
    private XmrPublisher publisher;
    private ActivityController<Player> controller;
    private DisplayManager dm;
    /**
     * The port the publisher binds and xmrNetworkAddress points at; the rebind test binds a second
     * publisher to the same port.
     */
    private int xmrPort;

    /**
     * greenrobot EventBus calls onEvent methods on registered objects, so every
     * XmrReconfigureEvent posted after setUp registers this test is recorded.
     */
    public void onEvent(XmrReconfigureEvent event)
    {
        this.reconfigures.add(event);
    }

    /**
     * Port 0 lets the OS choose an unused port; the socket closes before returning, so the port is
     * only likely to be free when the caller binds it.
     */
    public static int freePort() throws Exception
    {
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    /**
     * The condition is checked before any idling, so one that is already true returns at once;
     * otherwise each round adds 250 ms to the main looper's clock and sleeps 20 ms of real time so
     * background threads can run, and the test fails after 30 s of wall time.
     */
    public static void until(String what, BooleanSupplier done) throws Exception
    {
        long end = System.currentTimeMillis() + 30000L;
        while (!done.getAsBoolean())
        {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(20);
        }
    }

    public static void write(Application app, String name, String content) throws Exception
    {
        // An existing file is overwritten, and parent directories are created first.
        File file = DurationStore.getFile(app, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** A full-screen layout showing the bundled logo for a minute. */
    public static void layout(Application app, int id) throws Exception
    {
        // Both the file name and the image widget's id come from id, so layouts 6 and 7 differ
        // only in those.
        write(app, id + ".xlf", "<layout width=\"100\" height=\"100\" bgcolor=\"#000000\"><region id=\"1\" width=\"100\" height=\"100\" top=\"0\" left=\"0\">"
            + "<media id=\"" + id + "\" type=\"image\" duration=\"60\"><options><uri>logo.png</uri></options></media></region></layout>");
    }

    private int current()
    {
        // -1 while no layout is current lets until conditions compare with 6 or 7 without a null
        // check.
        Layout layout = this.dm.layoutManager.currentLayout;
        return layout == null ? -1 : layout.layoutId;
    }

    /** Heartbeats until the player's subscriber hears one (a PUB drops what it sends before a SUB joins). */
    private void awaitHeartbeat() throws Exception
    {
        // Resetting to the epoch means a positive time can only come from a heartbeat heard after
        // this call.
        Xibo.serverTime = new DateTime(0L);
        until("an XMR heartbeat", () ->
        {
            // A fresh heartbeat goes out on every poll, and the wait also needs the display
            // manager's xmrBound flag.
            this.publisher.publish("H", "0");
            return Xibo.serverTime.getMillis() > 0L && this.dm.xmrBound;
        });
    }

    @Before
    public void setUp() throws Exception
    {
        // As on a device, binding a service creates it (Robolectric otherwise hands out no binder).
        System.setProperty("robolectric.bindRealServices", "true");
        this.cms = new MockWebServer();
        this.cms.setDispatcher(new Dispatcher()
        {
            @Override
            public MockResponse dispatch(RecordedRequest request)
            {
                // Every request, whatever its path, gets the body "7".
                return new MockResponse().setBody("7");
            }
        });
        this.cms.start(InetAddress.getByName("127.0.0.1"), 0);
        this.xmrPort = freePort();
        // Committed before Configuration.load reads the preferences; serverPort takes a second
        // free port.
        this.prefs.edit().putString("serverAddress", "http://127.0.0.1:" + this.cms.getPort()).putString("serverKey", "k")
            .putString("hardwareKey", "hw").putString("serverPort", freePort() + "")
            .putString("xmrNetworkAddress", "tcp://127.0.0.1:" + this.xmrPort).commit();
        // What registration does with the CMS's xmrNetworkAddress.
        Configuration.xmrPort = this.xmrPort;
        Configuration.load(this.prefs, this.app, true);
        AppState.setLicenced(this.app, true, true);
        AppState.licenceType = "full";
        layout(this.app, 6);
        layout(this.app, 7);
        write(this.app, "schedule.xml", "<schedule><layout file=\"6\" scheduleid=\"1\" priority=\"0\" fromdt=\"2000-01-01 00:00:00\" todt=\"2100-01-01 00:00:00\"/></schedule>");
        this.publisher = new XmrPublisher(this.xmrPort, this.app.getCacheDir(), Configuration.getSettingsHash());
        // Registered before the activity is built, so no reconfigure posted during startup is
        // missed.
        EventBus.getDefault().register(this);

        // setup() takes the activity through create, start and resume.
        this.controller = Robolectric.buildActivity(Player.class).setup();
        this.dm = this.controller.get().scheduleManager;
        // Each test starts only once the subscriber has heard the publisher.
        awaitHeartbeat();
    }

    @Test
    public void messagesOnThePlayersChannelChangeTheLayoutAndRevertToTheSchedule() throws Exception
    {
        // Messages go out only once the schedule's layout 6 is showing, so each change is measured
        // from it.
        until("the scheduled layout", () -> current() == 6);

        // An unknown action is dropped; the subscriber carries on.
        this.publisher.publishMessage("{\"action\":\"NoSuchEvent\"}");
        // Reaching layout 7 after the unknown action shows the subscriber still handles messages.
        this.publisher.publishMessage("{\"action\":\"ScheduleEntry\",\"layoutId\":7}");
        until("the layout the CMS changed to", () -> current() == 7);

        this.publisher.publishMessage("{\"action\":\"RevertToScheduleEvent\"}");
        until("the scheduled layout again", () -> current() == 6);
    }

    @Test
    public void theHeartbeatRebindsAStaleXmrConnection() throws Exception
    {
        // The count of "subscribe: stopped" logs taken now is the baseline for the stop wait
        // below.
        this.publisher.close();
        long stopped = logs("subscribe: stopped");
        // A server time 16 minutes old plus a HeartBeatEvent must yield a reconfigure whose
        // timeout flag is set.
        Xibo.serverTime = new DateTime().minusMinutes(16);
        EventBus.getDefault().post(new HeartBeatEvent());
        until("a reconfigure on timeout", () -> !this.reconfigures.isEmpty() && this.reconfigures.get(this.reconfigures.size() - 1).timeout);
        // The reconfigure is handled on a background thread: the stale subscriber (which would hear
        // the new publisher too) must have stopped before a heartbeat proves the fresh one.
        until("the stale subscriber to stop", () -> logs("subscribe: stopped") > stopped);

        this.publisher = new XmrPublisher(this.xmrPort, this.app.getCacheDir(), Configuration.getSettingsHash());
        awaitHeartbeat();
        // One connection comes from setUp and one from the rebind.
        assertEquals("subscribed afresh", 2, logs("subscribe: connected"));
    }

    private static long logs(String start)
    {
        // Counts entries under the subscriber service's tag whose message starts with start.
        return ShadowLog.getLogsForTag(XmrSubscriberService.TAG).stream().filter(log -> log.msg.startsWith(start)).count();
    }

    @After
    public void tearDown() throws Exception
    {
        // Unregistering first keeps shutdown events out of reconfigures.
        EventBus.getDefault().unregister(this);
        if (this.controller != null)
        {
            this.controller.pause().stop().destroy();
            // Runs the work destroying the activity posted to the main looper before the servers
            // close.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // In the rebind test this closes the replacement publisher.
        this.publisher.close();
        this.cms.shutdown();
        System.clearProperty("robolectric.bindRealServices");
        // Configuration and AppState are static and outlive the test, so the port, preferences and
        // licence type go back to their defaults.
        Configuration.xmrPort = -1;
        this.prefs.edit().clear().commit();
        Configuration.load(this.prefs, this.app, true);
        AppState.licenceType = "none";
        // Dropping the DurationStore instance and setting the server time to now leave nothing of
        // this test in shared state.
        DurationStore.instance = null;
        Xibo.serverTime = new DateTime();
    }
}
