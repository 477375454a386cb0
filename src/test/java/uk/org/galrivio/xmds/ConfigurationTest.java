/*
 * Checks how Configuration.load turns stored preferences into its static fields, and which events
 * a load posts on the default EventBus. Each test starts from cleared preferences that are loaded
 * once. Only then is the recorder registered, so it sees events from the test's own loads alone.
 * Numbers are read from string preferences. Values stored with the wrong type, or as unparsable
 * text, leave the defaults in place, as the assertions expect.
 */
package uk.org.galrivio.xmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.NoSuchElementException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.events.ServerChangedEvent;
import app.events.XmdsStartEvent;
import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest
{
    /** Records the events Configuration.load posts. */
    public static class Recorder
    {
        public final ArrayList<Object> events = new ArrayList<>();

        /**
         * EventBus finds these handlers by the method name onEvent and the parameter type, so they
         * must stay public with one parameter each.
         */
        public void onEvent(XmdsStartEvent event)
        {
            events.add(event);
        }

        public void onEvent(ServerChangedEvent event)
        {
            events.add(event);
        }

        boolean saw(Class<?> type)
        {
            for (Object event : events)
            {
                if (type.isInstance(event)) return true;
            }
            return false;
        }
    }

    private Context context;
    private SharedPreferences prefs;
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp()
    {
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().clear().commit();
        Configuration.load(prefs, context, true);
        // Registered after the baseline load, so no event from that load is recorded.
        EventBus.getDefault().register(recorder);
    }

    @After
    public void tearDown()
    {
        // Without this the recorder stays on the shared default bus and goes on collecting events
        // from later tests.
        EventBus.getDefault().unregister(recorder);
    }

    @Test
    public void defaultsAndIntegersStoredAsStrings()
    {
        assertEquals(300 * 1000, Configuration.collectIntervalMillis);
        assertEquals(10, Configuration.maxLogAge);
        assertTrue(Configuration.statsEnabled);

        // collectInterval "60" becomes 60 × 1000 = 60000 ms. The unparsable maxLogAge keeps its
        // default of 10. serverPort, stored as an int, is ignored, so 9696 stays. statsEnabled,
        // given as the string "false", still leaves true.
        prefs.edit()
            .putString("collectInterval", "60")
            .putString("maxLogAge", "not a number")
            .putInt("serverPort", 1234)
            .putString("statsEnabled", "false")
            .commit();
        Configuration.load(prefs, context, true);

        assertEquals(60 * 1000, Configuration.collectIntervalMillis);
        assertEquals(10, Configuration.maxLogAge);
        assertEquals(9696, Configuration.serverPort);
        assertTrue(Configuration.statsEnabled);

        // An interval of 5 s is raised to 30 s, so the result is 30000 ms, not 5000.
        prefs.edit().putString("collectInterval", "5").commit();
        Configuration.load(prefs, context, true);
        assertEquals(30 * 1000, Configuration.collectIntervalMillis);
    }

    @Test
    public void changesPostTheirEvents()
    {
        // Reloading unchanged preferences posts neither event.
        Configuration.load(prefs, context, true);
        assertFalse(recorder.saw(XmdsStartEvent.class));
        assertFalse(recorder.saw(ServerChangedEvent.class));

        // Both settings change in one load, so this test does not tell which change posts which
        // event. xmdsUrl is the address with /xmds.php appended.
        prefs.edit().putString("collectInterval", "120").putString("serverAddress", "http://127.0.0.1:9").commit();
        Configuration.load(prefs, context, true);

        assertTrue(recorder.saw(XmdsStartEvent.class));
        assertTrue(recorder.saw(ServerChangedEvent.class));
        assertTrue(Configuration.serverChanged);
        assertEquals("http://127.0.0.1:9/xmds.php", Configuration.xmdsUrl);
    }

    @Test(expected = NoSuchElementException.class)
    public void noStoredCommandsOrTagsLoadAsEmptyLists()
    {
        // With nothing stored, tags load empty, and asking for any command name throws
        // NoSuchElementException, which the annotation expects.
        assertTrue(Configuration.tags.isEmpty());
        Configuration.getCommand("reboot");
    }
}
