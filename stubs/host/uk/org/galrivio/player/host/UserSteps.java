package uk.org.galrivio.player.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * A user's taps and keys for the host (system property player.clicks, steps separated by ";"):
 * <ul>
 * <li>{@code key:I} presses and releases a key (a KeyEvent.KEYCODE_ name without the prefix);</li>
 * <li>{@code tap:X,Y} taps the screen at pixel (X, Y);</li>
 * <li>{@code fill:TEXT} types TEXT into the first text field of the top window;</li>
 * <li>{@code result:/path/file.png} or {@code result:cancel} answers the activity this screen
 * started for a result (such as the image picker) with that file or as cancelled;</li>
 * <li>anything else taps the view (button, list row, preference) showing that text.</li>
 * </ul>
 * A screen of the player that a step opens becomes the current one. Each step is followed by one
 * second of (simulated and real) time.
 */
public final class UserSteps {

    private UserSteps() {}

    public static Activity run(Activity activity, String steps) throws Exception {
        for (String step : steps.split(";")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            System.out.println("== step: " + step);
            if (step.startsWith("key:")) {
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + step.substring(4));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            } else if (step.startsWith("tap:")) {
                String[] at = step.substring(4).split(",");
                float x = Float.parseFloat(at[0].trim());
                float y = Float.parseFloat(at[1].trim());
                long now = SystemClock.uptimeMillis();
                activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
            } else if (step.startsWith("fill:")) {
                EditText field = find(top(activity), EditText.class, null);
                if (field == null) throw new IllegalStateException("no text field to fill");
                field.setText(step.substring(5));
            } else if (step.startsWith("result:")) {
                ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
                if (asked == null) throw new IllegalStateException("nothing waits for a result");
                String answer = step.substring(7);
                boolean cancel = answer.equals("cancel");
                shadowOf(activity).receiveResult(asked.intent, cancel ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                        cancel ? null : new Intent().setData(Uri.fromFile(new File(answer))));
            } else {
                tap(top(activity), step);
            }
            for (int i = 0; i < 10; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
            }
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                Class<? extends Activity> cls = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
                activity = Robolectric.buildActivity(cls, started).setup().get();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                System.out.println("== now showing " + cls.getName());
            }
        }
        return activity;
    }

    /** The dialog this activity shows, or null. */
    public static Dialog dialog(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        Context context = dialog.getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context == activity ? dialog : null;
    }

    /** Draws the dialog the activity shows, if any, centred over the screen. */
    public static void drawDialog(Activity activity, Canvas canvas) {
        Dialog dialog = dialog(activity);
        if (dialog == null) return;
        View view = dialog.getWindow().getDecorView();
        System.out.println("== dialog " + view.getWidth() + "x" + view.getHeight());
        canvas.save();
        canvas.translate(Math.max(0, (canvas.getWidth() - view.getWidth()) / 2f), Math.max(0, (canvas.getHeight() - view.getHeight()) / 2f));
        view.draw(canvas);
        canvas.restore();
    }

    private static View top(Activity activity) {
        Dialog dialog = dialog(activity);
        return dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    private static void tap(View root, String text) {
        TextView label = find(root, TextView.class, text);
        if (label == null) {
            // A list row further down: scroll to it, as a user would, and tap it.
            AdapterView<?> list = find(root, AdapterView.class, null);
            for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                if (find(row, TextView.class, text) != null) {
                    list.setSelection(i);
                    list.performItemClick(row, i, list.getItemIdAtPosition(i));
                    return;
                }
            }
            throw new IllegalStateException("nothing shows \"" + text + "\"");
        }
        View row = label;
        for (ViewParent parent = label.getParent(); parent instanceof View; parent = parent.getParent()) {
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return;
            }
            row = (View) parent;
        }
        View target = label;
        while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
        target.performClick();
    }

    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE
                && (text == null || ((TextView) view).getText().toString().trim().equalsIgnoreCase(text))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
