package screen;

import android.content.Context;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.view.Display;

import app.geometry.Bounds;

/**
 * The application context, set by the Application, and the size of the whole display.
 */
public final class Screen
{
    public static Context context;

    private Screen()
    {
    }

    /**
     * Bounds of the default display at its real size, system bars included, at (0, 0).
     */
    public static Bounds getFullScreenBounds()
    {
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        Point size = new Point();
        displayManager.getDisplay(Display.DEFAULT_DISPLAY).getRealSize(size);
        return new Bounds(0, 0, size.x, size.y);
    }
}
