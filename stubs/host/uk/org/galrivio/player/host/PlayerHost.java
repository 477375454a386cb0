package uk.org.galrivio.player.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import uk.org.galrivio.xmds.Configuration;
import org.robolectric.annotation.GraphicsMode;

/**
 * Desktop "host" for the app: runs an activity under Robolectric on the plain JVM, idles the main
 * looper for a few simulated seconds, prints the view tree and writes a PNG of the decor view.
 * The class name does not end in "Test", so surefire never picks it up.
 *
 * <p>System properties: player.activity (default uk.org.galrivio.player.Player), player.seconds (3),
 * player.screenshot (target/screenshot.png), player.prefs ("key=value;key=value": default preferences set
 * before the activity starts, as a device's settings would be, e.g. serverAddress=http://127.0.0.1:9000).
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
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        Activity activity = Robolectric.buildActivity(cls).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));

        View decor = activity.getWindow().getDecorView();
        System.out.println("== " + name + " after " + seconds + " s (simulated), screen "
                + decor.getWidth() + "x" + decor.getHeight());
        dump(decor, "  ");

        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File dir = out.getAbsoluteFile().getParentFile();
        if (dir != null) dir.mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("== screenshot: " + out.getAbsolutePath());
    }

    /** Stores each "key=value" of the list in the default preferences and reloads the configuration. */
    private static void presetPreferences(String list) {
        if (list.trim().isEmpty()) return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        SharedPreferences.Editor editor = prefs.edit();
        for (String pair : list.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) editor.putString(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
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
