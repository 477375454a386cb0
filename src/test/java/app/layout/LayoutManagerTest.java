/*
 * Checks LayoutManager's playlist handling and its locking. One test runs a real Player activity
 * over four scheduled layouts and records which ones play as each expires. The others use a bare
 * manager with no display to check the lock order of changeLayoutTo and that a failed build clears
 * settingNextLayout. setUp stores a server address, key and port and loads them into
 * Configuration; tearDown clears the preferences and reloads.
 */
package app.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.events.ScheduleEvent;
import de.greenrobot.event.EventBus;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.Configuration;

/**
 * The playlist: the next layout starts when the current one's regions have expired.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutManagerTest
{
    private Application app;
    private SharedPreferences prefs;
    private ActivityController<Player> controller;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        int port;
        // Binding port 0 picks a free port. The socket is closed at once, so only the number is
        // kept for serverPort.
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        prefs.edit().clear().putString("serverAddress", "http://127.0.0.1:9").putString("serverKey", "k")
                .putString("serverPort", port + "").commit();
        Configuration.load(prefs, app, true);
    }

    @After
    public void tearDown()
    {
        if (controller != null)
        {
            controller.pause().stop().destroy();
        }
        prefs.edit().clear().commit();
        Configuration.load(prefs, app, true);
    }

    private void write(String file, String xlf) throws Exception
    {
        // Writes into the library file that DurationStore resolves for the name.
        Files.write(DurationStore.getFile(app, file).toPath(), xlf.getBytes(StandardCharsets.UTF_8));
    }

    private static String textLayout(String text)
    {
        // A full-screen layout with one text widget that lasts 3 s.
        return "<layout width=\"1920\" height=\"1080\" bgcolor=\"#000000\">"
                + "<region id=\"1\" width=\"1920\" height=\"1080\" top=\"0\" left=\"0\">"
                + "<media id=\"1\" type=\"text\" duration=\"3\"><raw><text>" + text + "</text></raw></media>"
                + "</region></layout>";
    }

    private static String scheduled(int layoutId, int scheduleId)
    {
        // Priority 0 and a wide from/to window, so every entry is in force.
        return "<layout file=\"" + layoutId + "\" scheduleid=\"" + scheduleId + "\" priority=\"0\""
                + " fromdt=\"2000-01-01 00:00:00\" todt=\"2099-01-01 00:00:00\"/>";
    }

    @Test
    public void expiredLayoutGivesWayToTheNextAndABrokenOneIsPassedOver() throws Exception
    {
        write("1.xlf", textLayout("one"));
        // A layout with no regions, which cannot be built.
        write("2.xlf", "<layout width=\"1920\" height=\"1080\"></layout>");
        write("3.xlf", textLayout("three"));
        // Its video is not in the library: it cannot run and is skipped
        write("4.xlf", textLayout("four").replace("</region>", "<media id=\"2\" type=\"video\" duration=\"3\"><options><uri>none.mp4</uri></options></media></region>"));

        write("schedule.xml", "<schedule>" + scheduled(1, 11) + scheduled(2, 12) + scheduled(3, 13) + scheduled(4, 14) + "</schedule>");

        controller = Robolectric.buildActivity(Player.class).setup();
        LayoutManager manager = controller.get().scheduleManager.layoutManager;
        // As after a collect cycle brought a new schedule.
        EventBus.getDefault().post(new ScheduleEvent());

        // The splash gives way to the schedule, then each layout plays its 3 s; nothing else moves
        // them on. Layout 2 cannot be built and is dropped without skipping layout 3.
        List<Layout> played = new ArrayList<>();
        List<Integer> ids = new ArrayList<>();
        // Up to 600 steps of 100 ms of looper time, stopping once three plays are recorded. A play
        // is recorded as a new Layout object, so layout 1 returning counts again. The splash (id
        // 0) is ignored only until the first scheduled layout has played.
        for (int i = 0; i < 600 && ids.size() < 3; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(2);
            Layout current = manager.currentLayout;
            // The splash may play first, until the schedule is assessed.
            if (current != null && !played.contains(current) && !(ids.isEmpty() && current.layoutId == 0))
            {
                played.add(current);
                ids.add(current.layoutId);
            }
        }
        // Layouts 2 and 4 never play; after layout 3 the playlist wraps back to 1.
        assertEquals(List.of(1, 3, 1), ids);
        // Three of the four entries are left in the schedule afterwards.
        assertEquals(3, manager.schedule.size());
    }

    @Test
    public void aLayoutChangeTakesTheManagerBeforeTheLockAsStartingTheNextLayoutDoes() throws Exception
    {
        LayoutManager manager = new LayoutManager(null, null, null);
        manager.nextLayout = new Layout(null, null, ScheduleItem.forLayout(7), null);
        Thread change = new Thread(() -> manager.changeLayoutTo(7));
        Thread locker = new Thread(() -> { synchronized (manager.lock) { } });
        // As startNextLayout holds the manager on another thread, on its way to the lock
        synchronized (manager)
        {
            change.start();
            // isAlive stops the spin if the change ends without ever blocking.
            while (change.getState() != Thread.State.BLOCKED && change.isAlive())
            {
                Thread.sleep(1);
            }
            locker.start();
            locker.join(5000);
            assertFalse("the change holds the lock while it waits for the manager", locker.isAlive());
        }
        change.join();
    }

    @Test
    public void aLayoutThatCannotBeBuiltLeavesTheNextChangesFree()
    {
        // With no display to size it, every layout's construction throws
        LayoutManager manager = new LayoutManager(null, null, null);
        manager.changeLayoutTo(7);
        // The failed build must not leave the flag set, or later changes would be held back.
        assertFalse(manager.settingNextLayout);
        ScheduleItem sync = ScheduleItem.forLayout(7);
        sync.scheduleId = 17;
        manager.syncSchedule.add(sync);
        // A sync event matching scheduleId 17 also fails to build, and the flag is cleared again.
        manager.setNextLayoutToMatchSyncEvent(17);
        assertFalse(manager.settingNextLayout);
    }
}
