/*
 * Tests schedule resolution at two levels. The direct tests have load write a schedule.xml, build
 * a ScheduleManager, then call resolveActiveAndValid, groupByCycle and resolveNormalAndInterrupts
 * in that order and compare the resulting layout ids. The player test starts the Player activity
 * and registers a Listener for the events its background assessments post: ScheduleChangeEvent,
 * NextRunEvent and ScheduleUpdateEvent. It then samples what LayoutManager shows. await waits in
 * wall-clock time only, while play and until also advance the main looper. tearDown clears
 * preferences, the licence type and the DurationStore and CriteriaManager singletons.
 */
package app.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.events.NextRunEvent;
import app.events.RevertToScheduleEvent;
import app.events.ScheduleChangeEvent;
import app.events.ScheduleEntry;
import app.events.ScheduleUpdateEvent;
import de.greenrobot.event.EventBus;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.Configuration;

/**
 * The schedule assessment (app.layout.DispatchTask, ScheduleManager) and what LayoutManager plays.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleManagerTest
{
    /**
     * A date window enclosing the present, so items that use it are active now.
     */
    private static final String NOW = " fromdt=\"2000-01-01 00:00:00\" todt=\"2070-01-01 00:00:00\"";

    private final Application app = RuntimeEnvironment.getApplication();

    /** What the assessment posts. */
    public static class Listener
    {
        public volatile ScheduleChangeEvent change;
        public volatile NextRunEvent next;
        /**
         * The number of assessments that have completed; assess compares it before and after
         * posting.
         */
        public volatile int updates;

        public void onEvent(ScheduleChangeEvent event)
        {
            this.change = event;
        }

        public void onEvent(NextRunEvent event)
        {
            this.next = event;
        }

        public void onEvent(ScheduleUpdateEvent event)
        {
            this.updates++;
        }
    }

    @After
    public void tearDown()
    {
        PreferenceManager.getDefaultSharedPreferences(this.app).edit().clear().commit();
        Configuration.load(PreferenceManager.getDefaultSharedPreferences(this.app), this.app, true);
        AppState.licenceType = "none";
        DurationStore.instance = null;
        CriteriaManager.instance = null;
    }

    private void write(String name, String text) throws Exception
    {
        // Writes to the path DurationStore uses for the name, creating missing parent folders
        // first.
        File file = DurationStore.getFile(this.app, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Builds a schedule item whose scheduleid equals its file id, inside the NOW window. extra can
     * only add attributes, since "/>" follows it. For example, layout(2, 1, "") gives file 2 at
     * priority 1.
     */
    private static String layout(int file, int priority, String extra)
    {
        return "<layout file=\"" + file + "\" scheduleid=\"" + file + "\" priority=\"" + priority + "\"" + NOW + extra + "/>";
    }

    /** A ScheduleManager that has read this schedule; layouts 1 to 12 are in the library. */
    private ScheduleManager load(String body, PlayCounter counter) throws Exception
    {
        // Writes 12 layouts, each with one 2-second text media, so every layout is in the library
        // and plays briefly in the player test.
        for (int i = 1; i <= 12; i++)
        {
            write(i + ".xlf", "<layout width=\"100\" height=\"100\"><region id=\"r\" width=\"100\" height=\"100\" top=\"0\" left=\"0\">"
                    + "<media id=\"m" + i + "\" type=\"text\" duration=\"2\"><raw><text>Layout " + i + "</text></raw></media></region></layout>");
        }
        // Layout 1 is always the default.
        write("schedule.xml", "<schedule><default file=\"1\"/>" + body + "</schedule>");
        // Only the context and counter are passed, and counter may itself be null.
        ScheduleManager manager = new ScheduleManager(this.app, null, counter, null);
        manager.loadFromFile();
        return manager;
    }

    private static List<Integer> ids(List<ScheduleItem> items)
    {
        List<Integer> ids = new ArrayList<>();
        for (ScheduleItem item : items)
        {
            ids.add(item.layoutId);
        }
        return ids;
    }

    @Test
    public void assessmentPostsLayoutsDefaultAndOverlaysAndLayoutManagerPlaysThemInTurnAndActions() throws Exception
    {
        // The player needs a server address, key and hardware key, plus a full licence, before it
        // will assess and play.
        PreferenceManager.getDefaultSharedPreferences(this.app).edit().putString("serverAddress", "http://127.0.0.1:9")
                .putString("serverKey", "k").putString("hardwareKey", "h").commit();
        Configuration.load(PreferenceManager.getDefaultSharedPreferences(this.app), this.app, true);
        AppState.setLicenced(this.app, true, true);
        AppState.licenceType = "full";
        // Layouts 2 and 3 are at priority 1 and 5 is at priority 0, so only 2 and 3 should be
        // scheduled; 4 is an overlay.
        load(layout(2, 1, "") + layout(3, 1, "") + layout(5, 0, "") + "<overlays>" + layout(4, 0, "") + "</overlays>", null);
        Listener listener = new Listener();
        EventBus.getDefault().register(listener);
        ActivityController<Player> player = Robolectric.buildActivity(Player.class).setup();
        DisplayManager dm = player.get().scheduleManager;
        try
        {
            // The player asks for its first assessment 2.5 s in; it runs on a background thread and
            // must have landed before the splash ends
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
            // At least one assessment has landed and none is still pending.
            await(() -> listener.updates > 0 && !dm.scheduleUpdatePending);
            // A queued assessment's thread ends once it has run.
            long idle = idleSchedulers();
            // Three assessments are forced in a row. The later check requires the threads parked
            // in a scheduled executor's queue to fall back to at most the earlier count, so queued
            // runs leave no idle threads behind.
            for (int i = 0; i < 3; i++)
            {
                dm.updateSchedule(true);
            }
            Thread.sleep(2000);
            await(() -> idleSchedulers() <= idle);
            // The first sample is whatever is showing when sampling starts (layoutId 0). Layouts 2
            // and 3 then alternate: 2, 3, 2.
            List<Integer> played = play(dm, 4);
            assertEquals(Arrays.asList(2, 3), ids(listener.change.entries));
            assertEquals(Arrays.asList(4), ids(listener.change.items));
            // The next-run event carries the default layout, 1.
            assertEquals(1, listener.next.item.layoutId);
            assertEquals(Arrays.asList(0, 2, 3, 2), played);
            // The overlay runs alongside the loop as the first running layout.
            assertEquals(4, dm.runningLayouts.get(0).layoutId);

            // A change-layout action plays its layout once, then the schedule takes over again
            assess(listener, dm, action(1, new LocalDateTime()));
            // An action with one play shows layout 5 once, after which the loop returns to 2.
            until(dm, 5);
            until(dm, 2);
            assertTrue(dm.actionQueue.isEmpty());

            // One more than a day old has expired and is dropped; reverting ends one still playing
            assess(listener, dm, action(1, new LocalDateTime().minusDays(2)));
            // The two-day-old action is past its expiry and never queued.
            assertTrue(dm.actionQueue.isEmpty());
            // Nine plays, so the revert below ends it while plays remain and count stays below
            // plays.
            ScheduleEntry nine = action(9, new LocalDateTime());
            assess(listener, dm, nine);
            until(dm, 5);
            assess(listener, dm, new RevertToScheduleEvent());
            until(dm, 2);
            assertTrue(nine.count < nine.plays);
            assertTrue(dm.actionQueue.isEmpty());
        }
        finally
        {
            EventBus.getDefault().unregister(listener);
            player.pause().stop().destroy();
        }
    }

    private static ScheduleEntry action(int plays, LocalDateTime date)
    {
        // Builds a replace-mode change-layout action for layout 5. Its tag includes the play
        // count, and date is the age the expiry check compares against.
        ScheduleEntry action = new ScheduleEntry();
        action.layoutId = 5;
        action.plays = plays;
        action.tag = "change" + plays;
        action.mode = "replace";
        action.date = date;
        return action;
    }

    /** Posts an event the player answers with an assessment, and waits until that has landed. */
    private static void assess(Listener listener, DisplayManager dm, Object event) throws Exception
    {
        // Waits out any running assessment first, so the snapshot below is not raised by an
        // earlier one.
        await(() -> !dm.scheduleUpdatePending);
        int assessed = listener.updates;
        EventBus.getDefault().post(event);
        await(() -> listener.updates > assessed && !dm.scheduleUpdatePending);
    }

    /** Threads waiting in a scheduled executor's queue. */
    private static long idleSchedulers()
    {
        // Counts threads in the whole JVM whose stack has a frame from a class ending in
        // DelayedWorkQueue, meaning scheduled-executor workers waiting for a task. Only
        // before/after comparisons are meaningful.
        return Thread.getAllStackTraces().values().stream()
                .filter(stack -> Arrays.stream(stack).anyMatch(frame -> frame.getClassName().endsWith("DelayedWorkQueue")))
                .count();
    }

    /** Waits (without running the main looper) for the player's background threads to bring about done. */
    private static void await(BooleanSupplier done) throws Exception
    {
        // Gives up after 60 s of wall time, polling every 10 ms. The main looper is not advanced,
        // so only background threads can make done true.
        long end = System.currentTimeMillis() + 60000L;
        while (!done.getAsBoolean())
        {
            assertTrue("timed out waiting for the player's background work", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Plays on until layout id is current. */
    private static void until(DisplayManager dm, int id) throws Exception
    {
        // Starts from the current layout, then repeatedly samples two layouts and keeps the
        // second, because the first repeats the current one. It stops at id or after 24 entries.
        // For example, with current 2 and target 5: [2,3] adds 3, then [3,5] adds 5 and stops.
        List<Integer> played = play(dm, 1);
        while (played.size() < 24 && played.get(played.size() - 1) != id)
        {
            played.addAll(play(dm, 2).subList(1, 2));
        }
        // Fails if 24 entries went by without reaching the target.
        assertEquals(id, (int) played.get(played.size() - 1));
    }

    /** The layouts LayoutManager starts, from the current one, until count have played. */
    private static List<Integer> play(DisplayManager dm, int count) throws Exception
    {
        // Records an id each time a different layout becomes current with an active region, so
        // repeats in a row collapse into one entry. Each round advances looper time 250 ms and
        // sleeps 10 ms, with a 60 s wall-clock limit.
        List<Integer> played = new ArrayList<>();
        long end = System.currentTimeMillis() + 60000L;
        while (played.size() < count)
        {
            assertTrue("only " + played + " played", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            // the player hands the end of a layout to a background thread
            Thread.sleep(10);
            Layout current = dm.layoutManager.currentLayout;
            if (current != null && current.hasActiveRegion() && (played.isEmpty() || played.get(played.size() - 1) != current.layoutId))
            {
                played.add(current.layoutId);
            }
        }
        return played;
    }

    @Test
    public void dateWindowsCriteriaAndMaxPlaysDecideWhatIsValid() throws Exception
    {
        LocalDateTime now = new LocalDateTime();
        PlayCounter counter = new PlayCounter(this.app);
        // One hour from now, in the schedule's date format, used as layout 3's start.
        String soon = now.plusHours(1).toString("yyyy-MM-dd HH:mm:ss");
        // 2 is plain; 3 starts in an hour; 4's window has ended; 5 needs colour=red; 6 allows two
        // plays an hour; 7 depends on a missing file.
        ScheduleManager manager = load(layout(2, 0, "")
                + "<layout file=\"3\" scheduleid=\"3\" priority=\"0\" fromdt=\"" + soon + "\" todt=\"2070-01-01 00:00:00\"/>"
                + "<layout file=\"4\" scheduleid=\"4\" priority=\"0\" fromdt=\"2000-01-01 00:00:00\" todt=\"2001-01-01 00:00:00\"/>"
                + "<layout file=\"5\" scheduleid=\"5\" priority=\"0\"" + NOW + "><criteria metric=\"colour\" condition=\"eq\" type=\"custom\">red</criteria></layout>"
                + layout(6, 0, " maxPlaysPerHour=\"2\"")
                + layout(7, 0, " dependents=\"missing.png\""), counter);

        // Layout 3 has not started, 4 has ended, 5's criterion is not met, 7 lacks a file
        assertEquals(Arrays.asList(1, 2, 6), ids(manager.resolveActiveAndValid()));

        // Stores colour=red in CriteriaManager, so layout 5 now qualifies.
        CriteriaManager.getInstance().addOrReplace("colour", 60, "red");
        // Two plays recorded for layout 6 reach its hourly limit, which drops it; with one play it
        // is valid again.
        counter.counts.put(6, 2);
        assertEquals(Arrays.asList(1, 2, 5), ids(manager.resolveActiveAndValid()));
        counter.counts.put(6, 1);
        assertEquals(Arrays.asList(1, 2, 5, 6), ids(manager.resolveActiveAndValid()));

        // The next assessment is due when layout 3 starts
        assertEquals(soon, ScheduleManager.latestEndTime(manager.schedules).toString("yyyy-MM-dd HH:mm:ss"));
    }

    @Test
    public void aReloadReplacesTheDataConnectorsAndReadsItemsThatHashAsTheyCompare() throws Exception
    {
        // The data connector's script file is placed in the library.
        write("dc.js", "");
        ScheduleManager manager = load(layout(2, 0, "") + "<dataConnectors><dataConnector id=\"1\" js=\"dc.js\" priority=\"0\""
                + NOW + "/></dataConnectors>", new PlayCounter(this.app));
        HashSet<ScheduleItem> first = new HashSet<>(manager.schedules);
        // A second load still leaves one connector, so a reload replaces the list rather than
        // appending to it.
        manager.loadFromFile();
        assertEquals(1, manager.dataConnectors.size());
        // The items read again equal the first ones, so a hash set finds them
        assertTrue(first.containsAll(manager.schedules));
    }

    @Test
    public void priorityCycleGroupsAndShareOfVoiceShapeTheLoop() throws Exception
    {
        // The highest priority wins; the default plays only when nothing else does
        ScheduleManager manager = load(layout(2, 0, "") + layout(3, 2, "") + layout(4, 2, ""), new PlayCounter(this.app));
        // Layouts 3 and 4 at priority 2 beat 2 at priority 0, and the default is left out.
        assertEquals(Arrays.asList(3, 4), ids(manager.resolveNormalAndInterrupts(ScheduleManager.groupByCycle(manager.resolveActiveAndValid()), null)));
        manager = load("", new PlayCounter(this.app));
        // With no items only the default is valid, and the resolved loop is empty.
        assertTrue(manager.resolveNormalAndInterrupts(ScheduleManager.groupByCycle(manager.resolveActiveAndValid()), null).isEmpty());

        // A cycle group takes one place in the loop; its other members follow as children
        manager = load(layout(2, 0, "") + layout(3, 0, " cyclePlayback=\"1\" groupKey=\"g\" playCount=\"1\"")
                + layout(4, 0, " cyclePlayback=\"1\" groupKey=\"g\" playCount=\"1\""), new PlayCounter(this.app));
        // Layouts 3 and 4 share groupKey g, so they collapse into a single entry headed by 3. Its
        // children list holds the group's members, with 4 at index 1.
        ArrayList<ScheduleItem> grouped = ScheduleManager.groupByCycle(manager.resolveActiveAndValid());
        assertEquals(Arrays.asList(1, 2, 3), ids(grouped));
        assertEquals(4, grouped.get(2).children.get(1).layoutId);

        // Share of voice: 600 s of layout 9 an hour (10 plays of 60 s), spread among the others
        manager = load(layout(2, 0, " duration=\"60\"") + layout(9, 0, " shareOfVoice=\"600\" duration=\"60\""), new PlayCounter(this.app));
        List<Integer> hour = ids(manager.resolveNormalAndInterrupts(ScheduleManager.groupByCycle(manager.resolveActiveAndValid()), null));
        assertEquals(10, Collections.frequency(hour, 9));
        assertEquals(50, Collections.frequency(hour, 2));
        assertEquals(Arrays.asList(2, 9, 2, 2, 2, 2, 2, 9), hour.subList(0, 8));
    }
}
