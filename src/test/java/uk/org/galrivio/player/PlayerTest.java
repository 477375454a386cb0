/*
 * Starts the Player activity under Robolectric, with and without a CMS address in the default
 * shared preferences. setUp and tearDown clear the preferences and reload Configuration, so each
 * test starts with no settings and leaves none behind. With an address, the test waits for the
 * splash logo and the unlicensed notice, checks where the notice is placed, and checks that three
 * alarm receivers are armed. It then destroys the activity and checks that the display manager
 * stopped and emptied the scene. Without an address, the activity opens the set-up wizard and
 * creates no display manager.
 */
package uk.org.galrivio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.signage.rjoqhcmffp.R;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import app.layout.DisplayManager;
import app.layout.Layout;
import de.greenrobot.event.EventBus;
import uk.org.galrivio.alarms.HeartBeatReceiver;
import uk.org.galrivio.alarms.LicenceServiceReceiver;
import uk.org.galrivio.alarms.XmdsServiceReceiver;
import uk.org.galrivio.wizard.ConfigActivity;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.Configuration;

/**
 * The launcher: with a CMS address it plays the splash layout and arms its alarms, without one it
 * opens the set-up wizard.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest
{
    private Application app;
    private SharedPreferences prefs;
    private ActivityController<Player> controller;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().clear().commit();
        Configuration.load(prefs, app, true);
    }

    @After
    public void tearDown()
    {
        if (controller != null)
        {
            // controller is non-null here only if a test failed before destroying its own
            // activity. The first test sets it to null after its own destroy.
            controller.pause().stop().destroy();
        }
        prefs.edit().clear().commit();
        Configuration.load(prefs, app, true);
    }

    @Test
    public void withCmsAddressPlaysTheSplashWithItsNoticeUntilDestroyed() throws Exception
    {
        int port;
        // Binding port 0 and closing the socket at once yields a port number that was free at that
        // moment, stored below as serverPort.
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        prefs.edit().putString("serverAddress", "http://127.0.0.1:9").putString("serverKey", "k")
                .putString("serverPort", port + "").commit();
        Configuration.load(prefs, app, true);
        // Marking the display unlicensed before the activity starts is what the test relies on for
        // the splash notice; the call is expected to leave licence state 3.
        AppState.setLicenced(app, false, true);
        assertEquals(3, AppState.getLicenceState(app));

        controller = Robolectric.buildActivity(Player.class).setup();
        Player player = controller.get();
        DisplayManager manager = player.scheduleManager;
        assertNotNull(manager);
        assertTrue(manager.running);
        // No started activity means the wizard was not opened, because an address is present.
        assertNull(shadowOf(app).getNextStartedActivity());

        // The logo is decoded on a worker thread; run the main looper until the splash is up.
        AbsoluteLayout scene = player.findViewById(R.id.main_layout);
        ImageView logo = null;
        TextView notice = null;
        // The loop runs at most 200 rounds of 100 ms looper time. The short real sleep gives the
        // decoding thread time to post its result. Both views are reset each round, so only views
        // found in the latest scan count.
        for (int i = 0; i < 200 && (logo == null || notice == null); i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
            logo = null;
            notice = null;
            for (int v = 0; v < scene.getChildCount(); v++)
            {
                View child = scene.getChildAt(v);
                // The logo must carry a tag ending in _1_1 and already hold a BitmapDrawable, so
                // an image view whose bitmap has not arrived yet is not accepted.
                if (child instanceof ImageView && String.valueOf(child.getTag()).endsWith("_1_1")
                        && ((ImageView) child).getDrawable() instanceof BitmapDrawable)
                {
                    logo = (ImageView) child;
                }
                if (child instanceof TextView && String.valueOf(child.getTag()).endsWith("_notice_notice"))
                {
                    notice = (TextView) child;
                }
            }
        }
        Layout splash = manager.layoutManager.currentLayout;
        assertNotNull(splash);
        assertEquals(0, splash.layoutId);
        assertEquals("0.xlf", splash.layoutFile);
        assertNotNull("the splash shows logo.png", logo);
        assertNotNull("the unlicensed splash shows the notice", notice);
        assertTrue(notice.getText().toString().contains("not licenced"));
        // The notice is drawn over every other region, across the middle of the (centred) splash.
        assertEquals(scene.getChildCount() - 1, scene.indexOfChild(notice));
        AbsoluteLayout.LayoutParams at = (AbsoluteLayout.LayoutParams) notice.getLayoutParams();
        assertEquals(splash.offsetLeft, at.x);
        // For example, a splash 1080 high with offsetTop 0 puts the notice's top at 0 + 540 - 100
        // = 440.
        assertEquals(splash.offsetTop + splash.height / 2 - 100, at.y);

        // XMDS (armed by the XmdsStartEvent handler on a bus thread), heartbeat and licence alarms.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        // The set of armed receiver names is rebuilt from every scheduled alarm's saved intent
        // each round, for at most 200 rounds of 10 ms, because the XMDS alarm is set from another
        // thread.
        Set<String> expected = Set.of(XmdsServiceReceiver.class.getName(), HeartBeatReceiver.class.getName(),
                LicenceServiceReceiver.class.getName());
        Set<String> armed = new HashSet<>();
        for (int i = 0; i < 200 && !armed.containsAll(expected); i++)
        {
            Thread.sleep(10);
            armed.clear();
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            {
                Intent intent = shadowOf(alarm.operation).getSavedIntent();
                armed.add(intent.getComponent().getClassName());
            }
        }
        // On failure, the message lists the receiver names that were found.
        assertTrue(armed.toString(), armed.containsAll(expected));

        // Setting controller to null after destroying it keeps tearDown from destroying the
        // activity a second time.
        controller.pause().stop().destroy();
        controller = null;
        // Destroying the activity must stop the manager, unregister it from the default EventBus,
        // drop its current layout and remove every view from the scene.
        assertFalse(manager.running);
        assertFalse(EventBus.getDefault().isRegistered(manager));
        assertNull(manager.layoutManager.currentLayout);
        assertEquals(0, scene.getChildCount());
    }

    @Test
    public void withoutCmsAddressOpensTheWizard()
    {
        // setUp cleared the preferences, so serverAddress is unset and the activity hands over to
        // the wizard.
        Player player = Robolectric.buildActivity(Player.class).setup().get();

        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(ConfigActivity.class.getName(), next.getComponent().getClassName());
        assertNull(player.scheduleManager);
    }
}
