package uk.org.galrivio.player.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowEnvironment;
import uk.org.galrivio.xmds.Configuration;
import org.robolectric.annotation.GraphicsMode;

/**
 * Desktop "host" for the app: runs an activity under Robolectric on the plain JVM, idles the main
 * looper for a few simulated seconds, prints the view tree and writes a PNG of the decor view.
 * The class name does not end in "Test", so surefire never picks it up.
 *
 * <p>System properties: player.activity (default uk.org.galrivio.player.Player), player.seconds (3),
 * player.screenshot (target/screenshot.png), player.prefs ("key=value;key=value": default preferences set
 * before the activity starts, as a device's settings would be, e.g. serverAddress=http://127.0.0.1:9000),
 * player.manufacturer and player.model (the hardware), player.location ("LAT,LON", the device's position).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerHost {

    public static void main(String[] args) {
        Result r = new JUnitCore().run(PlayerHost.class);
        for (Failure f : r.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        String name = System.getProperty("player.activity", "uk.org.galrivio.player.Player");
        long seconds = Long.getLong("player.seconds", 3L);
        File out = new File(System.getProperty("player.screenshot", "target/screenshot.png"));

        presetPreferences(System.getProperty("player.prefs", ""));
        presetDevice(System.getProperty("player.manufacturer", ""), System.getProperty("player.model", ""), System.getProperty("player.location", ""));
        // A device has an Android id (Robolectric has none); a display without a hardware key takes it.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "4f2a9c01d7e3b865");
        // As on a device, binding a service creates it (the XMR subscriber); Robolectric otherwise hands out no binder.
        System.setProperty("robolectric.bindRealServices", "true");
        // A device's external storage is mounted (Robolectric answers no state for its external dirs).
        for (File dir : RuntimeEnvironment.getApplication().getExternalFilesDirs(null)) {
            ShadowEnvironment.setExternalStorageState(dir, Environment.MEDIA_MOUNTED);
        }
        // As on a device: alarms go off at their time, and the files folder reports the disk's space.
        ShadowAlarmManager.setAutoSchedule(true);
        File filesDir = RuntimeEnvironment.getApplication().getFilesDir();
        ShadowStatFs.registerStats(filesDir, (int) Math.min(Integer.MAX_VALUE, filesDir.getTotalSpace() / 4096),
                (int) Math.min(Integer.MAX_VALUE, filesDir.getFreeSpace() / 4096), (int) Math.min(Integer.MAX_VALUE, filesDir.getUsableSpace() / 4096));
        // The host has no video decoder: every video plays for player.videoMs (10 s) at 1280x720.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Integer.getInteger("player.videoMs", 10000), 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", 1280);
            ReflectionHelpers.setField(shadow, "videoHeight", 720);
        });
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        Activity activity = Robolectric.buildActivity(cls).setup().get();
        // Simulated time keeps pace with real time, so the background work (XMDS calls, downloads)
        // lands while the player runs; services the player starts are created and started, as the
        // system would.
        Map<String, ServiceController<? extends Service>> services = new HashMap<>();
        for (long step = 0; step < seconds * 10; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            fireDueWallClockAlarms();
            Intent started;
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                // One instance per service, as on a device (an IntentService queues its intents)
                String service = started.getComponent().getClassName();
                if (!services.containsKey(service)) {
                    services.put(service, Robolectric.buildService((Class<? extends Service>) Class.forName(service), started).create());
                }
                services.get(service).withIntent(started).startCommand(0, (int) step + 1);
            }
        }

        // The user's taps and keys (player.clicks, see UserSteps).
        activity = UserSteps.run(activity, System.getProperty("player.clicks", ""));

        // What the player told other apps on the device (vendor display commands)
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (sent.getAction() != null) System.out.println("== broadcast: " + sent.getAction() + " " + sent.getExtras());
        }

        View decor = activity.getWindow().getDecorView();
        System.out.println("== " + name + " after " + seconds + " s (simulated), screen "
                + decor.getWidth() + "x" + decor.getHeight());
        dump(decor, "  ");

        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        UserSteps.drawDialog(activity, new Canvas(bitmap));
        File dir = out.getAbsoluteFile().getParentFile();
        if (dir != null) dir.mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("== screenshot: " + out.getAbsolutePath());
    }

    /**
     * Fires the RTC alarms that are due. Robolectric's auto-schedule times every alarm against the
     * elapsed-realtime clock, so wall-clock (RTC) alarms would never go off; a device fires them.
     */
    private static void fireDueWallClockAlarms() {
        ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            boolean wallClock = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
            if (wallClock && alarm.triggerAtTime <= System.currentTimeMillis()) {
                alarms.fireAlarm(alarm);
            }
        }
    }

    /**
     * The hardware the player runs on (Build.MANUFACTURER and MODEL, which pick its device control)
     * and its position ("LAT,LON": a gps fix the location service hands out, with the permission).
     */
    private static void presetDevice(String manufacturer, String model, String location) {
        if (!manufacturer.isEmpty()) ShadowBuild.setManufacturer(manufacturer);
        if (!model.isEmpty()) ShadowBuild.setModel(model);
        if (location.isEmpty()) return;
        String[] latLon = location.split(",");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(latLon[0].trim()));
        fix.setLongitude(Double.parseDouble(latLon[1].trim()));
        fix.setTime(System.currentTimeMillis());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager locations = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.simulateLocation(fix);
    }

    /** Stores each "key=value" of the list in the default preferences and reloads the configuration. */
    private static void presetPreferences(String list) {
        if (list.trim().isEmpty()) return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        SharedPreferences.Editor editor = prefs.edit();
        for (String pair : list.split(";")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            String key = pair.substring(0, eq).trim(), value = pair.substring(eq + 1).trim();
            // As the player stores the CMS's settings: true/false as booleans, the rest as text
            if (value.equals("true") || value.equals("false")) editor.putBoolean(key, Boolean.parseBoolean(value));
            else editor.putString(key, value);
        }
        editor.commit();
        Configuration.load(prefs, RuntimeEnvironment.getApplication(), true);
    }

    private static void dump(View v, String indent) {
        StringBuilder sb = new StringBuilder(indent).append(v.getClass().getSimpleName());
        sb.append(" [").append(v.getLeft()).append(',').append(v.getTop()).append(' ')
                .append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        if (v.getVisibility() != View.VISIBLE) sb.append(" (hidden)");
        if (v instanceof TextView) sb.append(" text=\"").append(((TextView) v).getText()).append('"');
        if (v instanceof ImageView) {
            Drawable d = ((ImageView) v).getDrawable();
            if (d instanceof BitmapDrawable) {
                Bitmap b = ((BitmapDrawable) d).getBitmap();
                sb.append(" bitmap=").append(b.getWidth()).append('x').append(b.getHeight());
            }
        }
        System.out.println(sb);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
