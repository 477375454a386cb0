/*
 * Covers the set-up wizard from end to end, plus the two screens that close themselves after a
 * delay. setUp and tearDown clear the preferences and reload Configuration, so the player starts
 * without a CMS address and opens the wizard. The wizard test drives the WebView by hand. It fires
 * onPageFinished and parses the JSON state from the javascript call that was loaded. It then calls
 * the page's Android bridge directly and advances the main looper to time when the activity
 * closes. Restarting the paused player afterwards shows that it now creates its display manager.
 */
package uk.org.galrivio.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.signage.rjoqhcmffp.R;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.Configuration;

@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest
{
    private Application app;
    private SharedPreferences prefs;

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
        prefs.edit().clear().commit();
        Configuration.load(prefs, app, true);
    }

    private static void idle(long millis)
    {
        // Moves the main looper's clock forward by millis, running every task that falls due in
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void wizardIsFilledSavesTheCmsSettingsAndThePlayerThenStarts() throws Exception
    {
        // A known Android id lets the last check confirm that the hardware key is taken from it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // The player finds no address and starts the wizard. The wizard is built from that same
        // intent.
        ActivityController<Player> player = Robolectric.buildActivity(Player.class).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        ActivityController<ConfigActivity> wizard = Robolectric.buildActivity(ConfigActivity.class, next).setup();
        // The player is paused and stopped but not destroyed, so it can be restarted after the
        // wizard closes.
        player.pause().stop();
        WebView page = wizard.get().webView;
        assertEquals(ConfigActivity.CONFIG_PAGE, shadowOf(page).getLastLoadedUrl());

        // The page has loaded: the player hands it its state.
        shadowOf(page).getWebViewClient().onPageFinished(page, ConfigActivity.CONFIG_PAGE);
        // Idling gives the wizard time to load its javascript call, which then becomes the last
        // loaded URL.
        idle(100);
        String call = shadowOf(page).getLastLoadedUrl();
        assertTrue(call, call.startsWith("javascript:initialiseFromAndroid({") && call.endsWith("})"));
        // The JSON lies between the first '(' and the final ')'. For example,
        // javascript:initialiseFromAndroid({"a":1}) gives {"a":1}.
        JSONObject state = new JSONObject(call.substring(call.indexOf('(') + 1, call.length() - 1));
        assertEquals("4.0", state.getString("version"));
        assertEquals("", state.getString("cmsAddress"));
        assertTrue(state.has("date") && state.has("wifi") && state.has("mac") && state.has("ip"));
        assertEquals(app.getString(R.string.wizard_action_connect), state.getJSONObject("trans").getString("wizard_action_connect"));

        // The page's "Android.saveSettings": without an address nothing is kept.
        ConfigActivity.Bridge bridge = (ConfigActivity.Bridge) shadowOf(page).getJavascriptInterface("Android");
        // An empty address is refused: 1.5 s later the wizard is still open and serverAddress is
        // still absent.
        bridge.saveSettings("", "secret", "Lobby");
        idle(1500);
        assertFalse(wizard.get().isFinishing());
        assertNull(prefs.getString("serverAddress", null));

        // The spaces around the address are trimmed before it is saved. The address reaches
        // Configuration at once, with no reload.
        bridge.saveSettings(" http://127.0.0.1:9 ", "secret", "Lobby");
        assertEquals("http://127.0.0.1:9", prefs.getString("serverAddress", null));
        assertEquals("secret", prefs.getString("serverKey", null));
        assertEquals("Lobby", prefs.getString("displayName", null));
        assertEquals("http://127.0.0.1:9", Configuration.serverAddress);
        // The wizard is still open 900 ms after saving but is finishing 200 ms later, so it closes
        // between 900 and 1100 ms.
        idle(900);
        assertFalse(wizard.get().isFinishing());
        idle(200);
        assertTrue(wizard.get().isFinishing());

        wizard.pause().stop().destroy();
        // While the wizard was open, the stopped player created no display manager. Restarting it,
        // now with an address, creates one.
        assertNull(player.get().scheduleManager);
        player.restart().start().resume();
        assertNotNull(player.get().scheduleManager);
        // The display had no hardware key: it takes the device's Android id
        assertEquals("a1b2c3", prefs.getString("hardwareKey", null));
        player.pause().stop().destroy();
    }

    @Test
    public void licenceCheckAndLoadingScreensCloseThemselves()
    {
        assertClosesAfter(LicenceCheckActivity.class, LicenceCheckActivity.SHOW_MILLIS, "The licence has not been checked yet");
        // The loading screen's text is the app name followed by the version, which also appears in
        // the wizard state.
        assertClosesAfter(LoadingActivity.class, LoadingActivity.SHOW_MILLIS, app.getString(R.string.app_name) + " 4.0\nLoading...");
    }

    private static void assertClosesAfter(Class<? extends Activity> screen, long millis, String text)
    {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        Activity activity = controller.get();
        assertEquals(text, ((TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
        // The screen is still open 100 ms before millis and is finishing 100 ms after it, so the
        // close falls inside that window.
        idle(millis - 100);
        assertFalse(activity.isFinishing());
        idle(200);
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
    }
}
