package tasks;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

import de.greenrobot.event.EventBus;

import app.events.ScreenshotRequest;
import uk.org.galrivio.log.LogManager;

/**
 * Waits for a device-written screenshot file, then asks for it to be sent. Checks again every
 * second while tries remain.
 */
public final class ScreenshotCheckTask implements Runnable
{
    public final String path;
    public int tries;

    public ScreenshotCheckTask(String path, int tries)
    {
        this.path = path;
        this.tries = tries;
    }

    @Override
    public void run()
    {
        if (new File(this.path).exists()) {
            EventBus.getDefault().post(new ScreenshotRequest(this.path));
        } else if (this.tries-- > 0) {
            new Handler(Looper.getMainLooper()).postDelayed(this, 1000);
        } else {
            LogManager.getLogger("XFA:ScreenshotCheckTask").error("run: no screenshot at %s", this.path);
        }
    }
}
