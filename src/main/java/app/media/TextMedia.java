/*
 * Shows a widget's HTML text in a TextView that is built lazily on start and dropped on stop or
 * before destruction, so every start after a stop builds a fresh view. Each build runs the base
 * class hooks around the new view and ends with the transition in.
 */
package app.media;

import android.graphics.Color;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import uk.org.galrivio.log.LogManager;

/**
 * Widget showing the HTML of its "text" option in a TextView. Kind 0 is a text or ticker widget,
 * kind 1 an empty spacer, kind 2 the centred notice a layout puts over itself.
 */
public final class TextMedia extends Media
{
    public final int kind;
    public TextView textView;

    public TextMedia(int kind)
    {
        super();
        this.kind = kind;
    }

    @Override
    public void start(int offsetMs) throws Exception
    {
        // Builds only when no view exists, so a second start without a stop reuses the current
        // view.
        if (this.textView == null)
        {
            createView();
        }
        super.start(offsetMs);
    }

    @Override
    public void stop()
    {
        onViewDestroyed();
        this.textView = null;
        super.stop();
    }

    @Override
    public void preDestroy()
    {
        onViewDestroyed();
        this.textView = null;
        super.preDestroy();
    }

    @Override
    public View getView()
    {
        return this.textView;
    }

    public void createView()
    {
        LogManager.getLogger("XFA:TextMedia").debug("createView: %s", describe());
        beforeCreateView();
        TextView view = new TextView(this.activity);
        view.setBackgroundColor(Color.TRANSPARENT);
        if (this.kind != 1)
        {
            view.setText(Html.fromHtml(this.options.getOrDefault("text", ""), Html.FROM_HTML_MODE_LEGACY));
        }
        // Notice kind: centred white text 50 px high times scaleFactor, so "1.5" gives 75 px,
        // while a missing or unparseable factor stays 1.0 and gives 50 px.
        if (this.kind == 2)
        {
            double scale = 1.0;
            try
            {
                scale = Double.parseDouble(this.options.getOrDefault("scaleFactor", "1"));
            }
            catch (NumberFormatException e)
            {
                // Unscaled text
            }
            view.setGravity(Gravity.CENTER);
            view.setTextColor(Color.WHITE);
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (50 * scale));
        }
        // Assigned before the hooks below run, so getView returns the new view from then on.
        this.textView = view;
        afterCreateView();
        onViewReady();
        transitionIn();
    }
}
