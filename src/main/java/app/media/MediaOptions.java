package app.media;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AbsoluteLayout;

import java.util.HashMap;

import app.geometry.Bounds;

/**
 * The options of a widget or region, as read from the layout file (option name to text value).
 */
public class MediaOptions extends HashMap<String, String>
{
    /**
     * True when the option is present with a non-empty value; layout files often carry empty
     * elements such as {@code <transIn></transIn>}.
     */
    public boolean hasOption(String key)
    {
        String value = get(key);
        return value != null && !value.isEmpty();
    }

    /**
     * Builds the transition named by the option typeKey ("fadeIn", "fadeOut", "flyIn", "flyOut")
     * for the view, which is first placed at the given bounds, where it rests when an in-transition
     * ends. The duration (ms, default 1000) and the compass direction of a fly (N, NE, E, SE, S,
     * SW, W, NW; default N) come from durationKey and directionKey. A missing or unknown type
     * throws, and callers then place the view directly.
     */
    public Animator createTransition(Context context, View view, Bounds bounds, String typeKey, String durationKey, String directionKey)
    {
        String type = get(typeKey);
        if (type == null || type.isEmpty())
        {
            throw new IllegalArgumentException("No transition set for " + typeKey);
        }

        long duration = 1000L;
        try
        {
            duration = Long.parseLong(getOrDefault(durationKey, "1000").trim());
        }
        catch (NumberFormatException e)
        {
            // Keep the default duration
        }

        view.setLayoutParams(new AbsoluteLayout.LayoutParams(bounds.width, bounds.height, bounds.left, bounds.top));

        Animator animator;
        switch (type)
        {
            case "fadeIn":
                view.setAlpha(0f);
                animator = ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f);
                break;
            case "fadeOut":
                animator = ObjectAnimator.ofFloat(view, View.ALPHA, view.getAlpha(), 0f);
                break;
            case "flyIn":
            case "flyOut":
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                String direction = getOrDefault(directionKey, "N");
                float x = 0f;
                float y = 0f;
                // The direction is the way the widget moves: flying in to the north starts below
                // the screen, flying out to the north leaves over the top.
                if (direction.contains("N"))
                {
                    y = -metrics.heightPixels;
                }
                else if (direction.contains("S"))
                {
                    y = metrics.heightPixels;
                }
                if (direction.contains("E"))
                {
                    x = metrics.widthPixels;
                }
                else if (direction.contains("W"))
                {
                    x = -metrics.widthPixels;
                }

                if (type.equals("flyIn"))
                {
                    view.setTranslationX(-x);
                    view.setTranslationY(-y);
                    animator = ObjectAnimator.ofPropertyValuesHolder(view,
                            PropertyValuesHolder.ofFloat(View.TRANSLATION_X, -x, 0f),
                            PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, -y, 0f));
                }
                else
                {
                    animator = ObjectAnimator.ofPropertyValuesHolder(view,
                            PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0f, x),
                            PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0f, y));
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown transition " + type);
        }

        animator.setDuration(duration);
        return animator;
    }
}
