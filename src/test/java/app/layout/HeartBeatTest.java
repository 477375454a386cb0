/*
 * Runs the player against a MockWebServer that stands in for the CMS and checks what the player
 * reports on its own. This covers a missed heartbeat and its fault, the licence check, screenshot
 * capture and scaling, and status and info-screen notifications. setUp points the XMDS URL at the
 * server, caps screenshots at 100 px and clears recorded faults. next() polls the recorded
 * requests while the main looper runs, and alarm() finds the alarm scheduled for a receiver class.
 * Configuration, AppState and FaultRecorder are static, so tearDown resets what the tests change.
 */
package app.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import app.events.HeartBeatInterlockEvent;
import app.events.InfoScreenStatusEvent;
import app.events.ScreenshotIntervalEvent;
import app.events.ScreenshotRequest;
import app.events.ShowInfoScreenEvent;
import data.DatabaseHelper;
import de.greenrobot.event.EventBus;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import uk.org.galrivio.alarms.HeartBeatReceiver;
import uk.org.galrivio.alarms.ScreenShotReceiver;
import uk.org.galrivio.log.FaultEvent;
import uk.org.galrivio.log.FaultRecorder;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.Configuration;
import uk.org.galrivio.xmds.LicenceService;

/**
 * What the running player reports on its own: the heartbeat and its interlock, screenshots and
 * status, to a MockWebServer CMS.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HeartBeatTest
{
    private final MockWebServer server = new MockWebServer();
    private PlayerRig rig;

    @Before
    public void setUp() throws Exception
    {
        // Requests whose path ends in "?what" get the body "7", the same number set as
        // AppState.xmdsVersion below. Every other request gets a SOAP envelope reporting success.
        this.server.setDispatcher(new okhttp3.mockwebserver.Dispatcher()
        {
            @Override
            public MockResponse dispatch(RecordedRequest request)
            {
                return new MockResponse().setBody(request.getPath().endsWith("?what") ? "7"
                        : "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body><R><success>true</success></R></SOAP-ENV:Body></SOAP-ENV:Envelope>");
            }
        });
        this.server.start();
        // screenShotSize=100 caps the longer side of each submitted image at 100 px.
        this.rig = new PlayerRig("screenShotSize=100");
        Configuration.xmdsUrl = this.server.url("/xmds.php").toString();
        Configuration.serverChanged = false;
        // Makes notifyStatus carry the current layout id, which the status test checks first.
        Configuration.sendCurrentLayoutAsStatusUpdate = true;
        AppState.xmdsVersion = 7;
        FaultRecorder.getInstance().faults.clear();
        this.rig.start();
        // One second of main-looper time lets start-up begin playing before a test runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @After
    public void tearDown() throws Exception
    {
        this.rig.stop();
        FaultRecorder.getInstance().faults.clear();
        AppState.licenceRequested = false;
        Xibo.xmdsReachable = false;
        this.server.shutdown();
    }

    @Test
    public void missedHeartBeatRecordsFault1005AndReArms()
    {
        // Last heartbeat older than the interval plus 5 minutes, and the schedule check overdue.
        LocalDateTime missed = new LocalDateTime().minusMillis(HeartBeatReceiver.interval).minusMinutes(6);
        this.rig.dm.lastHeartBeat = missed;
        // A schedule check 20 minutes overdue, which the heartbeat should log.
        this.rig.dm.nextScheduleCheck = new LocalDateTime().minusMinutes(20);
        // Posted after every layout start.
        EventBus.getDefault().post(new HeartBeatInterlockEvent());

        // The heartbeat ran its checks directly: XMDS probed, the overdue schedule check reported.
        this.rig.idleUntil("the heartbeat", () -> this.rig.dm.lastHeartBeat.isAfter(missed) && DatabaseUtils.queryNumEntries(
                DatabaseHelper.getInstance(this.rig.app).getDatabase(), "log", "message LIKE 'HeartBeatEvent: We have missed our schedule check%'") == 1);
        assertTrue(Xibo.isXmdsReachable());
        FaultEvent fault = FaultRecorder.getInstance().faults.get("HeartBeatInterlockEvent");
        assertNotNull("fault 1005 not kept", fault);
        // The fault is kept under the event's name with code 1005.
        assertEquals(1005, fault.code);
        // The heartbeat alarm is re-armed about 300000 ms (5 minutes) ahead, within a 60 s
        // tolerance.
        assertEquals(300000, alarm(HeartBeatReceiver.class).triggerAtTime - System.currentTimeMillis(), 60000);

        // A licensed check takes back the licence fault only
        FaultRecorder.record(new FaultEvent(1000, "no licence"));
        // A licence code is set and a licence marked as requested, so the licence service runs its
        // check.
        Configuration.emailAddress = "CODE-1";
        AppState.licenceRequested = true;
        // handleIntent runs LicenceService on this thread, so its effect on the faults can be
        // asserted straight away.
        Robolectric.buildIntentService(LicenceService.class).create().handleIntent();
        // Fault 1000 is gone and the heartbeat fault remains.
        assertEquals(Set.of("HeartBeatInterlockEvent"), FaultRecorder.getInstance().faults.keySet());

        // The alarm arrives again: the fault is cleared and the next one is due in an interval.
        new HeartBeatReceiver().onReceive(this.rig.app, new Intent());
        this.rig.idleUntil("the fault cleared", () -> !FaultRecorder.hasFaults());
        // Once the fault is cleared, the alarm goes back to the normal collect interval.
        assertEquals(Configuration.collectIntervalMillis, alarm(HeartBeatReceiver.class).triggerAtTime - System.currentTimeMillis(), 60000);
    }

    @Test
    public void requestedAndExternalScreenshotsReachSubmitScreenShotScaled() throws Exception
    {
        // The interval alarm fires a capture of the screen; the request flag is cleared.
        Configuration.screenShotRequestInterval = 5;
        Configuration.screenShotRequested = true;
        EventBus.getDefault().post(new ScreenshotIntervalEvent());
        this.rig.idleUntil("the screenshot alarm", () -> alarm(ScreenShotReceiver.class) != null);
        assertEquals(300000, alarm(ScreenShotReceiver.class).interval);
        // Fires the alarm's PendingIntent by hand, as the alarm manager would.
        alarm(ScreenShotReceiver.class).operation.send();
        Bitmap screen = screenshot();
        float ratio = (float) this.rig.controller.get().getWindow().getDecorView().getWidth() / this.rig.controller.get().getWindow().getDecorView().getHeight();
        assertEquals(100, Math.max(screen.getWidth(), screen.getHeight()));
        // Scaling keeps the window's aspect ratio to within 0.05.
        assertEquals(ratio, (float) screen.getWidth() / screen.getHeight(), 0.05f);
        assertFalse(Configuration.screenShotRequested);
        // The request flag is cleared in memory and in the stored preferences.
        assertEquals("false", String.valueOf(this.rig.prefs.getAll().get("screenShotRequested")));

        // An image file handed over by a device: 400x200 is sent as 100x50.
        File file = new File(this.rig.app.getCacheDir(), "external.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        EventBus.getDefault().post(new ScreenshotRequest(file.getPath()));
        Bitmap external = screenshot();
        // 400x200 scaled so the longer side is 100: a factor of 0.25 gives 100x50.
        assertEquals(100, external.getWidth());
        assertEquals(50, external.getHeight());
    }

    @Test
    public void statusAndInfoScreenAreSentByNotifyStatus() throws Exception
    {
        // The splash layout started: its id went to the CMS as the current layout.
        assertTrue(next("notifyStatus").contains("<status xsi:type=\"xsd:string\">{\"currentLayoutId\":\"0\""));

        ShowInfoScreenEvent show = new ShowInfoScreenEvent();
        // The info screen shows for 5 s. Idling 6 s later lets its hide run, so the overlay is
        // gone by the last check.
        show.seconds = 5;
        EventBus.getDefault().post(show);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(this.rig.controller.get().overlayVisible);
        EventBus.getDefault().post(new InfoScreenStatusEvent());
        String info = next("notifyStatus");
        // The status dialog is JSON nested as a string inside the status JSON, hence the escaped
        // quotes.
        assertTrue(info, info.contains("{\"statusDialog\":\"{\\\"primary\\\":\\\"CMS: "));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(this.rig.controller.get().overlayVisible);
    }

    private ShadowAlarmManager.ScheduledAlarm alarm(Class<?> receiver)
    {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(this.rig.app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Matches on the class name of the intent's component; null means no alarm is
            // scheduled for that receiver.
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                return alarm;
            }
        }
        return null;
    }

    /** The image of the next SubmitScreenShot. */
    private Bitmap screenshot() throws Exception
    {
        String body = next("submitScreenshot");
        // Cuts the text between the end of the base64Binary opening tag (14 characters long) and
        // the closing screenShot tag, then decodes it from Base64 into image bytes.
        byte[] jpeg = Base64.decode(body.substring(body.indexOf("base64Binary\">") + 14, body.indexOf("</screenShot>")), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    /** The body of the next call of the method, the main looper running meanwhile. */
    private String next(String method) throws Exception
    {
        // At most 100 polls of 100 ms each. Requests for other methods are taken and discarded,
        // and only a path ending in "method=" plus the name is returned.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            RecordedRequest request = this.server.takeRequest(100, TimeUnit.MILLISECONDS);
            if (request != null && request.getPath().endsWith("method=" + method)) {
                return request.getBody().readUtf8();
            }
        }
        throw new AssertionError(method + " not sent");
    }
}
