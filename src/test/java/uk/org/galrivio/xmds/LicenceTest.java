/*
 * Exercises the player's licence check against a local licence server that refuses every display.
 * A local CMS server receives what the player sends and writes it to files in its received folder.
 * A started player reports licence state 1; a refusal leaves state 3 and records fault code 1000.
 * Periodic checks come from the alarm the player arms, which the tests find and fire through
 * Robolectric's AlarmManager shadow, and the services they start are run by hand on the test
 * thread. The licence and connection state lives in static fields, so tearDown resets them for the
 * next test.
 */
package uk.org.galrivio.xmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.signage.rjoqhcmffp.R;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;

import app.events.ScheduleEvent;
import app.layout.PlayerRig;
import app.layout.Region;
import app.layout.ScheduleItem;
import app.zalsanex.request.XmdsBase;
import de.greenrobot.event.EventBus;
import stubs.cms.CmsServer;
import stubs.licence.LicenceServer;
import uk.org.galrivio.alarms.LicenceServiceReceiver;
import uk.org.galrivio.log.FaultRecorder;
import uk.org.galrivio.player.SettingsActivity;
import uk.org.galrivio.player.Xibo;

/**
 * The licence check against the licence server stand-in (which refuses every display), with the CMS
 * stand-in receiving the status. Tests that start licensed set that state in their own code.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private LicenceServer licenceServer;
    private CmsServer cms;
    private PlayerRig rig;

    @Before
    public void setUp() throws Exception
    {
        // Port 0 leaves the choice of port to the server; the tests read it back with
        // getListeningPort.
        this.licenceServer = new LicenceServer(0);
        this.licenceServer.start();
        // The CMS serves layout 5 from these files. The unlicensed test checks that neither 5.xlf
        // nor a schedule entry for layout 5 reaches the player.
        File content = this.folder.newFolder("cms");
        write(new File(content, "settings.properties"), "serverKey=k\ncollectInterval=300\n");
        write(new File(content, "schedule.xml"), "<schedule><default file=\"5\"/><layout file=\"5\" scheduleid=\"5\" priority=\"0\""
                + " fromdt=\"2000-01-01 00:00:00\" todt=\"2100-01-01 00:00:00\"/></schedule>");
        write(new File(content, "5.xlf"), "<layout width=\"100\" height=\"100\"><region id=\"r\" width=\"100\" height=\"100\" top=\"0\" left=\"0\"/></layout>");
        this.cms = new CmsServer(0, content);
        this.cms.start();
    }

    @After
    public void tearDown()
    {
        if (this.rig != null)
        {
            this.rig.stop();
        }
        // Clearing and reloading the preferences returns Configuration's static fields to their
        // defaults. The lines below reset the other static state the player keeps.
        PreferenceManager.getDefaultSharedPreferences(this.app).edit().clear().commit();
        Configuration.load(PreferenceManager.getDefaultSharedPreferences(this.app), this.app, true);
        AppState.licenceType = "none";
        AppState.licenceRequested = false;
        AppState.setReadyToSync(false);
        AppState.xmdsVersion = 0;
        AppState.scheduleHash = null;
        AppState.requiredFilesHash = null;
        Xibo.xmdsReachable = false;
        XmdsBase.retryAt = null;
        FaultRecorder.getInstance().faults.clear();
        this.licenceServer.stop();
        this.cms.stop();
    }

    /** A player licensed by this test's own code, using both stand-ins, with layout 1 scheduled. */
    private void startPlayer(String code) throws Exception
    {
        // The rig takes settings as key=value pairs split by ';'. The licence code goes under
        // emailAddress, the same key the settings screen uses for it.
        this.rig = new PlayerRig("serverAddress=http://127.0.0.1:" + this.cms.getListeningPort() + ";serverKey=k;hardwareKey=hw"
                + ";emailAddress=" + code + ";licenceServerAddress=http://127.0.0.1:" + this.licenceServer.getListeningPort());
        Configuration.serverChanged = false; // as once the display has registered: statuses are sent
        this.rig.layout(1, "<region id=\"r\" width=\"100\" height=\"100\" top=\"0\" left=\"0\">"
                + "<media id=\"1\" type=\"text\" duration=\"30\"><raw><text>one</text></raw></media></region>");
        this.rig.schedule(1, new int[]{1}, "");
        this.rig.start();
    }

    @Test
    public void periodicAndManualChecksAgainstTheStandInLeaveTheDisplayUnlicensed() throws Exception
    {
        startPlayer("CODE-1");
        // A freshly started player reports licence state 1.
        assertEquals(1, AppState.getLicenceState(this.app));

        // The periodic check, from the alarm the Player armed; a refused display goes on being checked.
        for (int check = 1; check <= 2; check++)
        {
            // Each firing sends exactly one request. After check n, the licence server holds n
            // requests and the CMS holds n NotifyStatus files.
            fireLicenceAlarm();
            assertEquals(check, this.licenceServer.received.size());
            assertUnlicensed();
            // The lambda needs an effectively final copy of the loop counter.
            int sent = check;
            waitFor("status " + check, () -> statuses().size() == sent);
            assertTrue(statuses().get(check - 1), statuses().get(check - 1).contains("\"licenceResult\":\"Not licenced\""));
        }
        // The first request carries the code given to startPlayer.
        assertTrue(this.licenceServer.received.get(0).contains("\"licenceCode\":\"CODE-1\""));

        // The manual check, asked for over XMR, also reports the install and last check dates.
        FaultRecorder.clear();
        // Read before the manual check; the status that check sends must carry this same value.
        long lastCheck = AppState.getLastLicenceCheckDate(this.app).getTime();
        // The XMR listener is called directly with the message. The resulting status arrives
        // later, so the test waits for it.
        this.rig.dm.xmrListener.onMessage("{\"action\":\"LicenceCheckEvent\"}");
        waitFor("manual check status", () -> statuses().size() == 3);
        String status = statuses().get(2);
        assertTrue(status, status.contains("\"licenceResult\":\"Not licenced\""));
        assertTrue(status, status.contains("\"installDate\":" + AppState.getInstallDate(this.app).getTime()));
        assertTrue(status, status.contains("\"lastLicenceCheckDate\":" + lastCheck));
        // Three requests in all: two from the alarm and one from the manual check.
        assertEquals(3, this.licenceServer.received.size());
        assertUnlicensed();
    }

    @Test
    public void unlicensedDisplayDownloadsNothingAndPlaysOnlyTheSplashWithTheNotice() throws Exception
    {
        startPlayer("CODE-3");
        // Waits until layout 1 plays, so the player is running while licensed before the refusal
        // is set.
        this.rig.waitForLayout(1);
        // The state a refused check leaves.
        AppState.setLicenced(this.app, false, true);

        // One XMDS pass run by hand on the test thread. It registers, and the assertions after it
        // show that it then stops short of the layout downloads.
        Robolectric.buildIntentService(XmdsService.class, new Intent(this.app, XmdsService.class)).create().handleIntent();
        assertTrue(received("RegisterDisplay").contains("licenceResult=none"));
        assertEquals(this.app.getString(R.string.cms_status_not_licenced), AppState.scheduleStatus);
        // Neither layout 5's file nor its schedule entry from the CMS content reaches the library.
        assertFalse(new File(this.rig.library, "5.xlf").exists());
        assertFalse(new String(Files.readAllBytes(new File(this.rig.library, "schedule.xml").toPath())).contains("file=\"5\""));

        // A ScheduleEvent makes the player reassess its schedule, and only layout 0, the splash,
        // is left.
        EventBus.getDefault().post(new ScheduleEvent());
        this.rig.waitForLayout(0);
        for (Object item : this.rig.dm.layoutManager.schedule)
        {
            assertEquals(0, ((ScheduleItem) item).layoutId);
        }
        // The splash holds a region with id notice that shows the not-licensed text.
        Region notice = this.rig.region("notice");
        assertNotNull("the splash shows the notice", notice);
        assertTrue(notice.getCurrentMedia().options.get("text").contains("This Player is not licenced"));
    }

    @Test
    public void changedOrEmptyLicenceCodeRevokesWithoutAskingTheServer() throws Exception
    {
        startPlayer("CODE-4");
        // Robolectric reports no state for the external folders the storage list looks at.
        for (File dir : this.app.getExternalFilesDirs(null))
        {
            ShadowEnvironment.setExternalStorageState(dir, Environment.MEDIA_MOUNTED);
        }
        // Setup runs the activity's lifecycle, after which the settings fragment sits in the
        // activity's content container.
        PreferenceFragment settings = (PreferenceFragment) Robolectric.buildActivity(SettingsActivity.class).setup().get()
                .getFragmentManager().findFragmentById(android.R.id.content);

        // A new collection interval re-arms the licence alarm with it.
        Preference interval = settings.findPreference("collectInterval");
        // 600 s becomes an alarm interval of 600 × 1000 = 600000 ms.
        assertTrue(interval.getOnPreferenceChangeListener().onPreferenceChange(interval, "600"));
        assertEquals(600000L, licenceAlarm().interval);

        // Another licence code revokes the licence at once.
        EditTextPreference code = (EditTextPreference) settings.findPreference("emailAddress");
        // The same code as before keeps state 1; an empty code moves it to 3.
        assertTrue(code.getOnPreferenceChangeListener().onPreferenceChange(code, "CODE-4"));
        assertEquals(1, AppState.getLicenceState(this.app));
        assertTrue(code.getOnPreferenceChangeListener().onPreferenceChange(code, ""));
        // Calling the listener only gives its verdict and does not store the value, so setText
        // stores the empty code.
        code.setText("");
        assertEquals(3, AppState.getLicenceState(this.app));
        Configuration.load(this.rig.prefs, this.app, true); // as the next registration reloads the settings

        // With no code the periodic check revokes and records the fault without asking the server.
        AppState.setLicenced(this.app, true, true);
        fireLicenceAlarm();
        assertUnlicensed();
        // No request reached the licence server.
        assertEquals(0, this.licenceServer.received.size());
    }

    @Test
    public void approvalSurvivesAnUnreachableServerOnlyInsideTheLease() throws Exception
    {
        // The port is bound and released at once, so the licence server address points where
        // nothing should listen and the check cannot reach a server.
        int closed;
        try (ServerSocket socket = new ServerSocket(0))
        {
            closed = socket.getLocalPort();
        }
        PreferenceManager.getDefaultSharedPreferences(this.app).edit().putString("emailAddress", "CODE-5")
                .putString("licenceServerAddress", "http://127.0.0.1:" + closed).commit();
        Configuration.load(PreferenceManager.getDefaultSharedPreferences(this.app), this.app, true);
        AppState.setLicenced(this.app, true, true);
        AppState.licenceType = "full";

        // Ten days since the last check keeps the approval, while sixteen days revokes it, so the
        // lease ends somewhere between the two.
        long tenDaysAgo = System.currentTimeMillis() - Duration.ofDays(10).toMillis();
        setLastCheck(tenDaysAgo);
        // The service is built and handled synchronously on the test thread, so the assertions
        // after it see its result.
        Robolectric.buildIntentService(LicenceService.class).create().handleIntent();
        assertEquals(1, AppState.getLicenceState(this.app));
        assertFalse(FaultRecorder.hasFaults());
        // An unreachable server does not renew the lease.
        assertEquals(tenDaysAgo, AppState.getLastLicenceCheckDate(this.app).getTime());

        // Sixteen days: the same unreachable server now leaves the display unlicensed.
        setLastCheck(System.currentTimeMillis() - Duration.ofDays(16).toMillis());
        Robolectric.buildIntentService(LicenceService.class).create().handleIntent();
        assertUnlicensed();
    }

    private void setLastCheck(long millis)
    {
        PreferenceManager.getDefaultSharedPreferences(this.app).edit().putLong("lastLicenceCheck", millis).commit();
    }

    private void assertUnlicensed()
    {
        // Unlicensed means no licence, state 3, and a recorded fault with code 1000.
        assertFalse(AppState.hasLicence(this.app));
        assertEquals(3, AppState.getLicenceState(this.app));
        assertTrue(FaultRecorder.getInstance().faults.values().stream().anyMatch(f -> f.code == 1000));
    }

    private ShadowAlarmManager.ScheduledAlarm licenceAlarm()
    {
        // Picks, from all alarms the app has set, the one whose PendingIntent targets
        // LicenceServiceReceiver.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(this.app.getSystemService(AlarmManager.class)).getScheduledAlarms())
        {
            if (LicenceServiceReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
            {
                return alarm;
            }
        }
        throw new AssertionError("no licence alarm armed");
    }

    /** Fires the licence alarm as the device would, and runs the service its receiver starts. */
    private void fireLicenceAlarm()
    {
        // Idling the main looper delivers the broadcast to the receiver, which starts
        // LicenceService.
        shadowOf(this.app.getSystemService(AlarmManager.class)).fireAlarm(licenceAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Robolectric only records started services. The queue is drained up to the first
        // LicenceService intent, which is then run by hand with that intent.
        while ((started = shadowOf(this.app).getNextStartedService()) != null)
        {
            if (started.getComponent().getClassName().equals(LicenceService.class.getName()))
            {
                Robolectric.buildIntentService(LicenceService.class, started).create().handleIntent();
                return;
            }
        }
        throw new AssertionError("the licence alarm started no licence check");
    }

    /** The NotifyStatus payloads the CMS stand-in received, in order. */
    private List<String> statuses()
    {
        List<String> statuses = new ArrayList<>();
        // Files are sorted by name, and the promised order relies on that, since listFiles itself
        // gives no order.
        File[] files = this.cms.received.listFiles((dir, name) -> name.endsWith("-NotifyStatus.json"));
        java.util.Arrays.sort(files);
        for (File file : files)
        {
            try
            {
                statuses.add(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            }
            catch (IOException e)
            {
                throw new AssertionError(e);
            }
        }
        return statuses;
    }

    private String received(String op) throws IOException
    {
        // Reads only the first matching file, so it suits operations sent once in a test.
        File[] files = this.cms.received.listFiles((dir, name) -> name.endsWith("-" + op + ".properties"));
        assertTrue(op + " received", files.length > 0);
        return new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
    }

    private void waitFor(String what, BooleanSupplier condition) throws InterruptedException
    {
        // At most 600 rounds, each moving the main looper 50 ms forward and sleeping 25 ms so
        // background threads can progress. That gives about 30 s of looper time, and at least 15 s
        // of real time, before it fails.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    private static void write(File file, String text) throws IOException
    {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
