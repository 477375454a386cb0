/*
 * Runs whole XMDS collect cycles against a local CMS server that serves files from a temporary
 * content folder, recording each request's method parameter. setUp writes settings.properties and
 * stores the server address, key and hardware key hw1. tearDown resets the preferences plus the
 * static AppState, back-off and DurationStore values that would otherwise carry over to the next
 * test. collect() fires the alarm receiver, runs the service it starts, and then settle() waits
 * for the work that service queued. Tests assert on AppState, Configuration, library files,
 * request counts and the last body saved for each operation.
 */
package uk.org.galrivio.xmds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.joda.time.LocalTime;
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
import org.robolectric.shadows.ShadowStatFs;

import app.layout.DurationStore;
import app.layout.Layout;
import app.zalsanex.request.XmdsBase;
import stubs.cms.CmsServer;
import uk.org.galrivio.alarms.XmdsServiceReceiver;
import uk.org.galrivio.player.Player;

/**
 * The collect cycle (registration, schedule and required files) against the CMS stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectCycleTest
{
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The list is synchronized because the server adds to it on its own threads while the test
     * reads it.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private File content;
    private CmsServer cms;

    @Before
    public void setUp() throws Exception
    {
        this.content = this.temp.newFolder("content");
        // The anonymous subclass records the method parameter, or "null" when it is missing,
        // before the normal handling.
        this.cms = new CmsServer(0, this.content)
        {
            @Override
            public Response serve(IHTTPSession session)
            {
                calls.add(String.valueOf(session.getParms().get("method")));
                return super.serve(session);
            }
        };
        this.cms.start();
        settings("");
        prefs("key");
        // The device's disk: 4 GB free
        ShadowStatFs.registerStats(this.app.getFilesDir(), 1000000, 1000000, 1000000);
    }

    @After
    public void tearDown()
    {
        this.cms.stop();
        PreferenceManager.getDefaultSharedPreferences(this.app).edit().clear().commit();
        Configuration.load(PreferenceManager.getDefaultSharedPreferences(this.app), this.app, true);
        // Static fields outlive each test in the same JVM, so the hashes, sync flag, licence type,
        // retry time, store instance and pending count are cleared by hand.
        AppState.scheduleHash = AppState.requiredFilesHash = AppState.newScheduleHash = AppState.newRequiredFilesHash = null;
        AppState.setReadyToSync(false);
        AppState.licenceType = "none";
        XmdsBase.retryAt = null;
        DurationStore.instance = null;
        DurationStore.pendingCount = 0;
    }

    private void prefs(String key)
    {
        // Configuration is reloaded after the commit, so prefs("wrong") takes effect for the next
        // collect without a restart.
        PreferenceManager.getDefaultSharedPreferences(this.app).edit().putString("serverAddress", "http://127.0.0.1:" + this.cms.getListeningPort())
                .putString("serverKey", key).putString("hardwareKey", "hw1").commit();
        Configuration.load(PreferenceManager.getDefaultSharedPreferences(this.app), this.app, true);
    }

    private void settings(String extra) throws Exception
    {
        // extra is appended after the shared base lines, which lets a test add keys such as
        // commands or download windows.
        write("settings.properties", "serverKey=key\ncollectInterval=120\nstatsEnabled=false\nlogLevel=audit\n" + extra);
    }

    private void write(String name, String text) throws Exception
    {
        Files.write(new File(this.content, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static void licence()
    {
        // A full licence lets the cycle go on past registration to the schedule and file
        // downloads.
        AppState.setLicenced(RuntimeEnvironment.getApplication(), true, true);
        AppState.licenceType = "full";
    }

    /** One collect cycle as the alarm starts it, then the downloads and submissions it queued. */
    private void collect() throws Exception
    {
        // onReceive only starts XmdsService. Its intent is taken from the app's queue and
        // onHandleIntent runs on the test thread.
        new XmdsServiceReceiver().onReceive(this.app, new Intent(this.app, XmdsServiceReceiver.class));
        Intent started = shadowOf(this.app).getNextStartedService();
        Robolectric.buildService(XmdsService.class, started).create().get().onHandleIntent(started);
        settle();
    }

    private static void settle() throws Exception
    {
        // Downloads count as done when the executor's completed task count equals its task count.
        // An empty task is then awaited on executor for up to 30 s.
        waitFor("downloads", () -> Dispatcher.instance.downloadExecutor.getCompletedTaskCount() == Dispatcher.instance.downloadExecutor.getTaskCount());
        Dispatcher.instance.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
    {
        // 600 checks, 50 ms apart, allow about 30 s before the test fails, naming what it waited
        // for.
        for (int i = 0; i < 600; i++)
        {
            if (condition.getAsBoolean())
            {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    private File library(String name)
    {
        return DurationStore.getFile(this.app, name);
    }

    private int count(String method)
    {
        // Counting over a copy keeps the server threads' additions from changing the list during
        // the scan.
        return Collections.frequency(new ArrayList<>(this.calls), method);
    }

    private String lastReceived(String op) throws Exception
    {
        // Saved bodies have -op. in their names. The last name after sorting is taken as the
        // latest body.
        File[] files = this.cms.received.listFiles((dir, name) -> name.contains("-" + op + "."));
        java.util.Arrays.sort(files);
        return new String(Files.readAllBytes(files[files.length - 1].toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void registrationStoresHashesAndSettingsAndTheUnlicensedDisplayDownloadsNothing() throws Exception
    {
        write("schedule.xml", "<schedule><default file=\"1\"/></schedule>");
        write("1.xlf", "<layout width=\"10\" height=\"10\"/>");
        settings("commands=<reboot><commandString>shell|reboot</commandString></reboot>\n");
        // Removing the library copy first means its absence afterwards shows that the unlicensed
        // cycle fetched nothing.
        library("1.xlf").delete();

        collect();

        // Registration alone sets these values. For example, collectInterval=120 in
        // settings.properties becomes 120 s, or 120000 ms.
        assertEquals(7, AppState.xmdsVersion);
        assertTrue(AppState.isReadyToSync());
        assertEquals(RequiredFile.hash("<schedule><default file=\"1\"/></schedule>"), AppState.scheduleHash);
        assertEquals(RequiredFile.hash(this.cms.requiredFiles()), AppState.requiredFilesHash);
        assertEquals(120000, Configuration.collectIntervalMillis);
        assertFalse(Configuration.statsEnabled);
        assertEquals("shell|reboot", Configuration.commands.get(0).commandString);
        assertTrue(lastReceived("RegisterDisplay").contains("licenceResult=none"));
        assertTrue(lastReceived("NotifyStatus").contains("not licensed"));
        // An unlicensed display makes none of the schedule, requiredFiles or getFile calls.
        assertEquals(0, count("schedule") + count("requiredFiles") + count("getFile"));
        assertFalse(library("1.xlf").exists());

        // A wrong key is refused with a SOAP fault: not ready
        prefs("wrong");
        collect();
        assertFalse(AppState.isReadyToSync());
        assertEquals("Server Key is not valid", AppState.connectionStatus);

        // HTTP 429 sets the back-off; the next cycle makes no SOAP call until it has passed
        prefs("key");
        write("retry-after", "120");
        collect();
        assertFalse(AppState.isReadyToSync());
        // retryAt must lie more than 100 s ahead, which shows the 120 s from the retry-after file
        // was applied.
        assertTrue(XmdsBase.retryAt.isAfter(new org.joda.time.LocalDateTime().plusSeconds(100)));
        // The registerDisplay count taken before the next collect must be unchanged after it.
        int before = count("registerDisplay");
        collect();
        assertEquals(before, count("registerDisplay"));
    }

    @Test
    public void licensedCycleDownloadsInChunksRemovesAWrongMd5AndRefetches() throws Exception
    {
        // 600 KB of random bytes from a fixed seed is the same on every run, and it is large
        // enough to take two getFile chunks.
        byte[] big = new byte[600 * 1024];
        new Random(4).nextBytes(big);
        Files.write(new File(this.content, "big.bin").toPath(), big);
        write("shape.png", "first");
        write("schedule.xml", "<schedule><default file=\"1\"/></schedule>");
        write("1.xlf", "<layout width=\"10\" height=\"10\"/>");
        LocalTime now = new LocalTime();
        settings("downloadStartWindow=" + now.plusHours(1).toString("HH:mm") + "\ndownloadEndWindow=" + now.plusHours(2).toString("HH:mm") + "\n");
        licence();

        // Outside the download window: the schedule is fetched, no file
        collect();
        // In this first licensed cycle, only the schedule reaches the library.
        assertTrue(library("schedule.xml").isFile());
        assertEquals(0, count("getFile"));

        // Purge all (XMR PurgeAllEvent) deletes the schedule: the next collect fetches it again
        DurationStore.purge(this.app, new ArrayList<>(), new ArrayList<>(), true);
        collect();
        assertTrue(library("schedule.xml").isFile());
        // Two schedule calls show that the purged schedule was requested again, not kept from the
        // first cycle.
        assertEquals(2, count("schedule"));

        // Window open; the downloads wait while the CMS changes shape.png after listing it
        settings("downloadStartWindow=00:00\ndownloadEndWindow=00:00\n");
        CountDownLatch hold = new CountDownLatch(1);
        // Two tasks blocked on hold are queued first, so this cycle's downloads start only after
        // countDown.
        for (int i = 0; i < 2; i++)
        {
            Dispatcher.instance.downloadExecutor.execute(() -> {
                try
                {
                    hold.await();
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
            });
        }
        // stray.png is in the library but is not required by the CMS; axe_ad.png carries the
        // exchange's prefix.
        Files.write(library("stray.png").toPath(), new byte[]{1});
        Files.write(library("axe_ad.png").toPath(), new byte[]{1});
        // collect_ returns without settling, so shape.png can change on the server after it was
        // listed and its download no longer matches the listed MD5.
        collect_();
        write("shape.png", "second");
        hold.countDown();
        settle();

        assertFalse("files no longer required are tidied", library("stray.png").exists());
        assertTrue("the ad exchange's files are not", library("axe_ad.png").exists());
        assertArrayEquals(big, Files.readAllBytes(library("big.bin").toPath()));
        assertTrue(library("1.xlf").isFile());
        assertEquals("1.xlf, 2 chunks of big.bin, shape.png", 4, count("getFile"));
        assertFalse("a file with a wrong MD5 is removed", library("shape.png").exists());

        // The next cycle fetches it again, and a layout changed on the CMS replaces the old one
        write("1.xlf", "<layout width=\"20\" height=\"20\"/>");
        collect();
        // The changed layout is fetched again and overwrites the old copy.
        assertTrue(new String(Files.readAllBytes(library("1.xlf").toPath()), StandardCharsets.UTF_8).startsWith("<layout width=\"20\""));
        assertEquals("second", new String(Files.readAllBytes(library("shape.png").toPath()), StandardCharsets.UTF_8));
        assertTrue(DurationStore.getInstance(this.app).isValidFile(this.app, "shape.png"));
        // The inventory is sent after the downloads. The loop waits until the last MediaInventory
        // holds the new MD5 of shape.png and no entry reports complete="0".
        waitFor("inventory", () -> {
            try
            {
                return lastReceived("MediaInventory").contains("md5=\"" + RequiredFile.hash("second") + "\"") && !lastReceived("MediaInventory").contains("complete=\"0\"");
            }
            catch (Exception e)
            {
                return false;
            }
        });
    }

    @Test
    public void aFileNamedInWidgetDataIsDownloaded() throws Exception
    {
        // GetFile by id 77 serves 77.png; the widget data saves it under another name
        write("77.png", "picture");
        // The size of 7 is the length of "picture". The md5 is computed from the same text, so the
        // download checks out.
        write("data_5.json", "{\"files\":[{\"id\":\"77\",\"size\":7,\"md5\":\"" + RequiredFile.hash("picture") + "\",\"path\":\"77.png\",\"saveAs\":\"w77.png\"}]}");
        licence();
        collect();
        settle();
        assertEquals("picture", new String(Files.readAllBytes(library("w77.png").toPath()), StandardCharsets.UTF_8));
        // It stays in the library: the next collect fetches neither file again
        collect();
        settle();
        // Two getFile calls over both cycles means the second cycle requested neither file.
        assertEquals("77.png and w77.png", 2, count("getFile"));
        assertTrue(library("w77.png").isFile());
    }

    /** collect() without waiting for the downloads. */
    private void collect_()
    {
        new XmdsServiceReceiver().onReceive(this.app, new Intent(this.app, XmdsServiceReceiver.class));
        Intent started = shadowOf(this.app).getNextStartedService();
        Robolectric.buildService(XmdsService.class, started).create().get().onHandleIntent(started);
    }

    @Test
    public void aLicensedPlayerDownloadsTheExampleContentAndPlaysItsLayoutsInScheduleOrder() throws Exception
    {
        // The example content is copied from stubs/servers/content, relative to the working
        // directory, into the folder the server serves.
        for (File file : new File("stubs/servers/content").listFiles())
        {
            Files.copy(file.toPath(), new File(this.content, file.getName()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        prefs("example-key");
        licence();
        ActivityController<Player> player = Robolectric.buildActivity(Player.class).setup();
        ShadowAlarmManager alarms = shadowOf(this.app.getSystemService(AlarmManager.class));

        List<Integer> played = new ArrayList<>();
        // The loop runs at most 600 rounds of 250 ms looper time plus a 20 ms sleep, and stops
        // once four layouts have been recorded.
        for (int i = 0; i < 600 && played.size() < 4; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            // The repeating collect alarm the player armed goes off (every 15 s here) until content plays
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            {
                // The collect alarm fires on rounds 0, 60, 120 and so on, about every 15 s of
                // looper time, and only until layout 1 has been recorded.
                if (i % 60 == 0 && !played.contains(1) && shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(XmdsServiceReceiver.class.getName()))
                {
                    alarms.fireAlarm(alarm);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The receiver only queues XmdsService, so the service is run here whenever one was
            // started.
            Intent started = shadowOf(this.app).getNextStartedService();
            if (started != null && started.getComponent().getClassName().equals(XmdsService.class.getName()))
            {
                Robolectric.buildService(XmdsService.class, started).create().get().onHandleIntent(started);
            }
            Layout current = player.get().scheduleManager.layoutManager.currentLayout;
            // A layout is recorded when it has an active region and differs from the last one
            // recorded, so a run of the same layout counts once. For example, 0, 1, 1, 2 records
            // 0, 1, 2.
            if (current != null && current.hasActiveRegion() && (played.isEmpty() || played.get(played.size() - 1) != current.layoutId))
            {
                played.add(current.layoutId);
            }
            Thread.sleep(20);
        }
        player.pause().stop().destroy();
        // Layout 0 is the splash. Layout 1 appears twice because the schedule comes round to it
        // again.
        assertEquals(java.util.Arrays.asList(0, 1, 2, 1), played);
    }
}
