/*
 * Builds a licensed player for Robolectric tests. The constructor writes preferences, loads
 * Configuration, marks the app licensed and creates the library folder. write, layout and schedule
 * then place files there before start() builds the Player activity, so the player finds them
 * already present. idleUntil advances the main looper in 250 ms steps while giving background
 * threads real time, and current, region and widget read what DisplayManager's LayoutManager
 * shows. stop destroys the activity and resets preferences and statics for the next test.
 */
package app.layout;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.Configuration;

/**
 * Test rig: a licensed player started as the launcher starts it, library files written first,
 * local web server on a free port.
 */
public final class PlayerRig
{
    /**
     * The single Robolectric application that both the rig and the player use.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    public final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.app);
    /**
     * The player's library folder, taken from DurationStore and created by the constructor.
     */
    public final File library;
    /**
     * A port found free at construction, stored as the serverPort preference.
     */
    public final int port;
    /**
     * Null until start() runs; stop() checks it before tearing the activity down.
     */
    public ActivityController<Player> controller;
    public DisplayManager dm;

    /**
     * extraPrefs holds key=value pairs separated by ';'. A segment without '=' is ignored, and a
     * value runs from the first '=' to the end, so "a=b=c" stores "b=c" under "a". An empty string
     * adds nothing, and the pairs override the defaults because they are applied after them.
     */
    public PlayerRig(String extraPrefs) throws IOException
    {
        // Opening a socket on port 0 lets the system choose a free port; the socket is closed at
        // once and only the number is kept.
        try (ServerSocket socket = new ServerSocket(0))
        {
            this.port = socket.getLocalPort();
        }
        // clear() first, so nothing from an earlier test survives; the defaults give a local
        // server address and a key.
        SharedPreferences.Editor editor = this.prefs.edit().clear()
                .putString("serverAddress", "http://127.0.0.1:9").putString("serverKey", "k")
                .putString("serverPort", this.port + "");
        for (String pair : extraPrefs.split(";"))
        {
            if (pair.contains("="))
            {
                editor.putString(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
        }
        // commit() writes synchronously, so Configuration.load below reads these values.
        editor.commit();
        Configuration.load(this.prefs, this.app, true);
        // Marks the player licensed with a full licence, so it plays layouts.
        AppState.setLicenced(this.app, true, true);
        AppState.licenceType = "full";
        this.library = new File(DurationStore.getLibraryPath(this.app));
        this.library.mkdirs();
    }

    public void write(String name, String content) throws IOException
    {
        // Uses the platform default charset, unlike the tests' own UTF-8 writers.
        Files.write(new File(this.library, name).toPath(), content.getBytes());
    }

    /** A 100x100 layout file holding the given regions (and drawer). */
    public void layout(int id, String body) throws IOException
    {
        write(id + ".xlf", "<layout width=\"100\" height=\"100\" bgcolor=\"#000000\">" + body + "</layout>");
    }

    /** schedule.xml: the default layout, these layouts scheduled now, and any extra elements. */
    public void schedule(int defaultId, int[] layoutIds, String extra) throws IOException
    {
        // Each id becomes an item whose scheduleid equals its file id, with priority 0 and a
        // window around the present. extra goes just before the closing tag. For example,
        // schedule(1, {2, 3}, "") yields default 1 plus items 2 and 3.
        StringBuilder xml = new StringBuilder("<schedule><default file=\"" + defaultId + "\"/>");
        for (int id : layoutIds)
        {
            xml.append("<layout file=\"").append(id).append("\" scheduleid=\"").append(id).append("\" priority=\"0\"")
                    .append(" fromdt=\"2000-01-01 00:00:00\" todt=\"2100-01-01 00:00:00\"/>");
        }
        write("schedule.xml", xml.append(extra).append("</schedule>").toString());
    }

    public void start()
    {
        // setup() drives the activity through create, start and resume. The player's
        // scheduleManager field is kept as dm.
        this.controller = Robolectric.buildActivity(Player.class).setup();
        this.dm = this.controller.get().scheduleManager;
    }

    /** Runs the main looper and the background threads until the condition holds. */
    public void idleUntil(String what, BooleanSupplier condition)
    {
        // Up to 300 rounds, each advancing looper time by 250 ms (75 s in all) before checking.
        // Between checks the test thread parks for 40 ms so real background threads can progress.
        for (int i = 0; i < 300; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            if (condition.getAsBoolean())
            {
                return;
            }
            LockSupport.parkNanos(40_000_000L);
        }
        fail("timed out waiting for " + what);
    }

    public Layout current()
    {
        // Null before the first layout has begun.
        return this.dm.layoutManager.currentLayout;
    }

    public void waitForLayout(int layoutId)
    {
        // A layout only counts once it also has an active region, not merely when it is set as
        // current.
        idleUntil("layout " + layoutId, () -> current() != null && current().layoutId == layoutId && current().hasActiveRegion());
    }

    /** The current layout's region regionId. */
    public Region region(String regionId)
    {
        // Optional.get throws NoSuchElementException when no region has that id.
        return current().regions.stream().filter(r -> r.regionId.equals(regionId)).findFirst().get();
    }

    /** The widget region regionId of the current layout shows. */
    public String widget(String regionId)
    {
        return region(regionId).getCurrentMedia().name;
    }

    public void stop()
    {
        if (this.controller != null)
        {
            // Idling after destroy runs the callbacks destruction posted, before the statics below
            // are reset.
            this.controller.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
        this.prefs.edit().clear().commit();
        Configuration.load(this.prefs, this.app, true);
        AppState.licenceType = "none";
        // Clearing the singleton makes the next getInstance build a fresh store.
        DurationStore.instance = null;
    }
}
