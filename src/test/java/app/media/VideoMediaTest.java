/*
 * Plays video widgets through the player's layouts under Robolectric, once for each engine name in
 * ENGINES, and checks mode, playback, timing, faults and view placement. setUp installs a
 * ShadowMediaPlayer create listener that gives each new player the current videoWidth and
 * videoHeight and keeps its shadow in lastPlayer. It also builds a Player activity whose main
 * layout is wrapped in a p_2. start writes a layout with one 800x600 region at left 50, top 100
 * into the library and starts it directly; register gives the shadow media framework a file's
 * length, and idle advances the main looper's clock. The first test instead fetches a layout from
 * a CmsServer through XmdsService.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AbsoluteLayout;

import androidx.emoji2.text.p_2;
import androidx.media3.exoplayer.ExoPlayer;

import com.signage.rjoqhcmffp.R;
import com.sprylab.android.widget.TextureVideoView;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import app.geometry.Bounds;
import app.layout.DurationStore;
import app.layout.Layout;
import app.layout.Region;
import app.layout.ScheduleItem;
import app.zalsanex.request.XmdsBase;
import data.DatabaseHelper;
import stubs.cms.CmsServer;
import uk.org.galrivio.log.FaultRecorder;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.Configuration;
import uk.org.galrivio.xmds.XmdsService;

/**
 * Video widgets in a layout's region, played on both paths: the player API (mode 0, videoEngine
 * "exoplayer") and the platform video views (mode 1, videoEngine "android"; the texture view
 * variant, since Robolectric's VideoView plays nothing). The media framework is Robolectric's
 * ShadowMediaPlayer, told the length of the test's own files.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoMediaTest
{
    /**
     * Each test body runs once per entry: the first gives mode 0, the second mode 1, as the CMS
     * test asserts.
     */
    private static final String[] ENGINES = {"exoplayer", "android"};

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Player activity;
    /**
     * Wraps the activity's main layout; start hands it to every Layout it builds.
     */
    private p_2 scene;
    /**
     * The create listener reads these when each media player is made, so a test sets them before
     * play to choose the size the next video reports.
     */
    private int videoWidth = 1280;
    private int videoHeight = 720;
    /**
     * Shadow of the most recently created media player; tests read it right after starting a
     * widget, before another player replaces it.
     */
    private ShadowMediaPlayer lastPlayer;
    /**
     * start takes and increments this, so each layout gets a new id and file name, from 700
     * upward.
     */
    private int layoutId = 700;

    @Before
    public void setUp()
    {
        // The shadow knows no video size of its own; give each player the size this test plays.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // The shadow's private size fields are set reflectively, so the player reports this
            // size once prepared.
            ReflectionHelpers.setField(shadow, "videoWidth", this.videoWidth);
            ReflectionHelpers.setField(shadow, "videoHeight", this.videoHeight);
            this.lastPlayer = shadow;
        });
        // A player without a CMS address: it plays nothing until a layout is started here.
        this.activity = Robolectric.buildActivity(Player.class).setup().get();
        this.scene = new p_2((AbsoluteLayout) this.activity.findViewById(R.id.main_layout));
        Configuration.useSurfaceVideoView = false;
        Configuration.reportAllFaults = true;
    }

    @After
    public void tearDown()
    {
        // Without this, players created in later tests would still write into this instance's
        // fields.
        ShadowMediaPlayer.setCreateListener(null);
        prefs().edit().clear().commit();
        Configuration.load(prefs(), RuntimeEnvironment.getApplication(), true);
        AppState.licenceType = "none";
        // The fault map and the decoder failure count are static and would carry into the next
        // test.
        FaultRecorder.getInstance().faults.clear();
        Xibo.decoderFailureCount = 0;
    }

    @Test
    public void cmsVideoLayoutPlaysOnEachPathAndTheRegionMovesOnWhenItEnds() throws Exception
    {
        for (String engine : ENGINES)
        {
            // The CMS stand-in serves a layout of three video widgets; its display settings pick the path.
            File content = this.temp.newFolder(engine);
            // useSurfaceVideoView is true only for exoplayer; the assertions below check mode, not
            // which surface was used.
            write(content, "settings.properties", "serverKey=key\ncollectInterval=120\nstatsEnabled=false\nvideoEngine=" + engine
                    + "\nuseSurfaceVideoView=" + engine.equals("exoplayer") + "\n");
            write(content, "schedule.xml", "<schedule><default file=\"81\"/></schedule>");
            // Widget 5 is muted with duration 0, widget 6 has duration 2 and widget 7 has duration
            // 0; mediaIndex steps through them.
            write(content, "81.xlf", "<layout width=\"1920\" height=\"1080\" bgcolor=\"#000000\"><region id=\"r1\" width=\"1920\" height=\"1080\" top=\"0\" left=\"0\">"
                    + media("5", 0, "<mute>1</mute>") + media("6", 2, "") + media("7", 0, "") + "</region></layout>");
            CmsServer cms = new CmsServer(0, content);
            cms.start();
            ActivityController<Player> player = null;
            try
            {
                int port;
                // A free port for serverPort, chosen as in the layout tests.
                try (ServerSocket socket = new ServerSocket(0))
                {
                    port = socket.getLocalPort();
                }
                prefs().edit().putString("serverAddress", "http://127.0.0.1:" + cms.getListeningPort()).putString("serverKey", "key")
                        .putString("hardwareKey", "hw-" + engine).putString("serverPort", port + "").commit();
                Configuration.load(prefs(), RuntimeEnvironment.getApplication(), true);
                // Gives the shadow file system block counts for the files directory, so free-space
                // queries on it return these values.
                ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 1000000, 1000000, 1000000);
                for (String name : new String[] {"5", "6", "7"})
                {
                    // Each file is served from the CMS folder, and its 3 s length is registered
                    // under the path DurationStore.getFile gives for it.
                    write(content, name + ".mp4", "video " + name);
                    register(name, 3000);
                }
                // Behind the licence check: this test's own licence.
                AppState.setLicenced(RuntimeEnvironment.getApplication(), true, true);
                AppState.licenceType = "full";
                // Alarms the player sets are run as the looper clock reaches them.
                ShadowAlarmManager.setAutoSchedule(true);
                player = Robolectric.buildActivity(Player.class).setup();
                VideoMediaBase first = null;
                // Up to 400 rounds of 250 ms of looper time; Robolectric only records startService
                // intents, so each XmdsService intent is created and handled here, on the test
                // thread, until layout 81's first widget reports videoStarted.
                for (int i = 0; i < 400 && (first == null || !first.videoStarted); i++)
                {
                    idle(250);
                    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
                    if (started != null && started.getComponent().getClassName().equals(XmdsService.class.getName()))
                    {
                        Robolectric.buildService(XmdsService.class, started).create().get().onHandleIntent(started);
                    }
                    Layout current = player.get().scheduleManager.layoutManager.currentLayout;
                    // The first widget of layout 81's first region, or null while another layout
                    // or none is showing.
                    first = current != null && current.layoutId == 81 ? (VideoMediaBase) current.regions.get(0).media.get(0) : null;
                    Thread.sleep(20);
                }
                assertNotNull(engine + ": the CMS layout did not play", first);
                Region region = first.region;
                // Read right after playback began, before the next widget's player replaces it.
                ShadowMediaPlayer firstPlayer = this.lastPlayer;
                assertEquals(engine, engine.equals("exoplayer") ? 0 : 1, first.mode);
                View view = first.getView();
                assertSame(engine, player.get().scheduleManager.scene.d, view.getParent());
                assertTrue(engine, isPlaying(first));
                // Widget 5 sets mute to 1, so its left volume is 0.
                assertEquals(engine, 0f, firstPlayer.getLeftVolume(), 0f);

                // No duration: the widget ends with the 3 s video; stopping it releases its player
                // and takes its view away.
                idle(first.startTime + 2900 - SystemClock.uptimeMillis());
                assertEquals(engine, 0, region.mediaIndex);
                idle(200);
                assertEquals(engine, 1, region.mediaIndex);
                assertNull(engine, first.getView());
                assertNull(engine, view.getParent());
                assertEquals(engine, ShadowMediaPlayer.State.END, firstPlayer.getState());

                // A duration of 2 s ends the 3 s video at 2 s.
                VideoMediaBase second = (VideoMediaBase) region.media.get(1);
                assertTrue(engine, isPlaying(second));
                // At 2100 ms into the second widget its 2 s duration is over, well before the 3 s
                // video would end.
                idle(2100);
                assertEquals(engine, 2, region.mediaIndex);
                assertFalse(engine, second.hasView());
            }
            finally
            {
                if (player != null)
                {
                    player.pause().stop().destroy();
                }
                cms.stop();
                // The second engine's pass starts a new player against a new CMS folder; clearing
                // these statics keeps the first pass's hashes, retry time and duration store from
                // carrying over.
                AppState.scheduleHash = AppState.requiredFilesHash = AppState.newScheduleHash = AppState.newRequiredFilesHash = null;
                AppState.setReadyToSync(false);
                XmdsBase.retryAt = null;
                DurationStore.instance = null;
                DurationStore.pendingCount = 0;
            }
        }
    }

    @Test
    public void loopRestartsTheVideoUntilTheDurationEnds() throws Exception
    {
        for (String engine : ENGINES)
        {
            // Widget a lasts 8 s with loop set: at 3.5 s the 3 s video has ended but the widget is
            // still at index 0 and playing; by 8.1 s the region has moved to b.
            Region region = play(engine, video("a", 8, "<loop>1</loop>") + video("b", 0, ""));
            VideoMediaBase media = (VideoMediaBase) region.media.get(0);
            idle(3500);
            assertEquals(engine, 0, region.mediaIndex);
            assertTrue(engine, isPlaying(media));
            idle(4600);
            assertEquals(engine, 1, region.mediaIndex);
            region.layout.stop(true);
        }
    }

    @Test
    public void synchronisedStartSeeksIntoALateVideoAndHoldsAnEarlyOne() throws Exception
    {
        // Moves the looper clock 5 s forward, so the start times set 1 s in the past below are
        // still at least 4 s into the clock.
        idle(5000);
        for (String engine : ENGINES)
        {
            // The sync lead started the widget 1 s ago: the video starts 1 s in and ends 1 s early.
            Region region = play(engine, video("a", 0, "") + video("b", 0, ""));
            long now = SystemClock.uptimeMillis();
            region.layout.changeRegionView(0, now - 1000, now - 1000, "r1");
            ShadowMediaPlayer late = this.lastPlayer;
            idle(50);
            // After 50 ms of idling the position is 1000 to 1200 ms, showing the seek.
            assertTrue(engine, late.getCurrentPositionRaw() >= 1000 && late.getCurrentPositionRaw() < 1200);
            // 1900 ms after the start 2 s of the 3 s video remain unplayed to 2000, so the widget
            // is still at index 0; at 2100 ms it has moved on.
            idle(1850);
            assertEquals(engine, 0, region.mediaIndex);
            idle(200);
            assertEquals(engine, 1, region.mediaIndex);

            // Videos are held until the lead's video tick.
            now = SystemClock.uptimeMillis();
            // With the second time 1 s ahead, the widget is prepared but not playing at 500 ms and
            // plays by 1100 ms.
            region.layout.changeRegionView(0, now, now + 1000, "r1");
            VideoMediaBase media = (VideoMediaBase) region.media.get(0);
            idle(500);
            assertTrue(engine, media.prepared);
            assertFalse(engine, isPlaying(media));
            idle(600);
            assertTrue(engine, isPlaying(media));
            region.layout.stop(true);
        }
    }

    @Test
    public void failedVideoRecordsTheFaultOfItsErrorAndTheRegionMovesOn() throws Exception
    {
        for (String engine : ENGINES)
        {
            // Unreadable file: loading failed.
            File broken = libraryFile("a.mp4", "x");
            // The file exists, but the shadow throws an IOException when it is set as a data
            // source, so fault 2001 must be recorded.
            ShadowMediaPlayer.addException(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(broken)), new java.io.IOException("unreadable"));
            Region region = play(engine, media("a", 0, "") + video("b", 0, ""));
            idle(1100);
            assertNotNull(engine, FaultRecorder.getInstance().faults.get("2001"));
            assertEquals(engine, 1, region.mediaIndex);
            region.layout.stop(true);

            // Decoder refused before the video is prepared; the eleventh raises the alert.
            Xibo.decoderFailureCount = 10;
            int alerts = alerts();
            region = start(engine, video("d", 0, "") + video("b", 0, ""));
            // Fired right after start, with no idling, so the player has not been prepared yet.
            this.lastPlayer.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
            idle(1100);
            assertNotNull(engine, FaultRecorder.getInstance().faults.get("2002"));
            assertEquals(engine, 0, Xibo.decoderFailureCount);
            assertEquals(engine, alerts + 1, alerts());
            assertEquals(engine, 1, region.mediaIndex);
            region.layout.stop(true);

            // Failure while rendering a prepared video.
            ShadowMediaPlayer.MediaInfo info = register("c", 3000);
            // The error fires 500 ms into playback; 1700 ms of idling covers it and the move to
            // the next widget.
            info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
            region = play(engine, media("c", 0, "") + video("b", 0, ""));
            idle(1700);
            assertNotNull(engine, FaultRecorder.getInstance().faults.get("2003"));
            assertEquals(engine, 1, region.mediaIndex);
            region.layout.stop(true);
            // Cleared on each pass, so the second engine's checks cannot be met by faults the
            // first engine recorded.
            FaultRecorder.getInstance().faults.clear();
        }
    }

    @Test
    public void aspectFitPlacesWideAndTallVideosByTheirAlignment() throws Exception
    {
        for (String engine : ENGINES)
        {
            // Region 800x600 at left 50, top 100.
            this.videoWidth = 1920;
            this.videoHeight = 800;
            Region region = play(engine, video("a", 0, "<valign>bottom</valign>"));
            assertBounds(engine, new Bounds(367, 50, 800, 333), (VideoMediaBase) region.media.get(0));
            region.layout.stop(true);

            // Scale is 600/1200 = 0.5, giving 300x600, and right alignment puts the left at 50 +
            // 800 - 300 = 550.
            this.videoWidth = 600;
            this.videoHeight = 1200;
            region = play(engine, video("a", 0, "<align>right</align>"));
            assertBounds(engine, new Bounds(100, 550, 300, 600), (VideoMediaBase) region.media.get(0));
            region.layout.stop(true);

            // Stretch fills the whole region even though the video is still 600x1200.
            region = play(engine, video("a", 0, "<scaleType>stretch</scaleType>"));
            assertBounds(engine, new Bounds(100, 50, 800, 600), (VideoMediaBase) region.media.get(0));
            region.layout.stop(true);
        }
    }

    private void assertBounds(String engine, Bounds expected, VideoMediaBase media)
    {
        AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) media.getView().getLayoutParams();
        // The actual Bounds is built from the view's AbsoluteLayout params in y, x, width, height
        // order to match expected, and the two are compared by their short strings.
        assertEquals(engine, expected.toShortString(), new Bounds(params.y, params.x, params.width, params.height).toShortString());
    }

    /** Builds the layout file in the library with one region of these widgets and starts it as the layout manager does. */
    private Region start(String engine, String widgets) throws Exception
    {
        Configuration.videoEngine = engine;
        int id = this.layoutId++;
        libraryFile(id + ".xlf", "<layout width=\"1920\" height=\"1080\" bgcolor=\"#000000\">"
                + "<region id=\"r1\" width=\"800\" height=\"600\" top=\"100\" left=\"50\">" + widgets + "</region></layout>");
        // The layout covers 1920x1080 from the origin and draws into the shared p_2.
        Layout layout = new Layout(this.activity, new Bounds(0, 0, 1920, 1080), ScheduleItem.forLayout(id), this.scene);
        layout.construct();
        layout.start();
        return layout.regions.get(0);
    }

    private Region play(String engine, String widgets) throws Exception
    {
        Region region = start(engine, widgets);
        // 50 ms of looper time lets the first widget begin; tests that must act before that call
        // start directly.
        idle(50);
        return region;
    }

    /** A 3 s video widget (the file is registered with the media framework). */
    private String video(String name, int duration, String options) throws Exception
    {
        // The file's bytes are not a real video; playback length comes only from the 3000 ms
        // registered below.
        libraryFile(name + ".mp4", "video");
        register(name, 3000);
        return media(name, duration, options);
    }

    private static String media(String name, int duration, String options)
    {
        // Duration 0 leaves the end to the video, as the CMS test shows.
        return "<media id=\"" + name + "\" type=\"video\" duration=\"" + duration + "\"><options><uri>" + name + ".mp4</uri>" + options + "</options></media>";
    }

    /** Tells the media framework the length of the library file name.mp4. */
    private static ShadowMediaPlayer.MediaInfo register(String name, int lengthMs)
    {
        File file = DurationStore.getFile(RuntimeEnvironment.getApplication(), name + ".mp4");
        // A MediaInfo with a zero preparation delay, so preparing completes without extra looper
        // time.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(lengthMs, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(file)), info);
        return info;
    }

    private static File libraryFile(String name, String content) throws Exception
    {
        return write(new File(DurationStore.getLibraryPath(RuntimeEnvironment.getApplication())), name, content);
    }

    private static File write(File folder, String name, String content) throws Exception
    {
        File file = new File(folder, name);
        folder.mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static SharedPreferences prefs()
    {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static boolean isPlaying(VideoMediaBase media)
    {
        // Mode 0 asks the ExoPlayer held in playerRef; any other mode asks the widget's
        // TextureVideoView.
        if (media.mode == 0)
        {
            return ((ExoPlayer) media.playerRef).isPlaying();
        }
        return ((TextureVideoView) media.getView()).isPlaying();
    }

    private static int alerts()
    {
        // Counts rows in the log table whose ref is VIDEO_DECODER; the cursor closes on leaving
        // the try.
        try (Cursor cursor = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getDatabase().query("log", null, "ref = ?", new String[] {"VIDEO_DECODER"}, null, null, null))
        {
            return cursor.getCount();
        }
    }

    private static void idle(long ms)
    {
        // Advances the main looper's clock by ms and runs every task due up to then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
