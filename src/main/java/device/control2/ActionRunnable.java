/*
 * Defers posting one application event on the default EventBus; the action code fixed at
 * construction picks the event, so run can be handed to a Handler or an executor.
 */
package device.control2;

import app.events.ScreenshotRequest;
import app.events.SplashRequest;
import app.events.ReadyEvent;
import app.events.IdleEvent;

import app.layout.ScheduleItem;

import de.greenrobot.event.EventBus;

public final class ActionRunnable
    implements Runnable
{

    public ActionRunnable(int action)
    {
        this.action = action;
    }

    public final void run()
    {
        // Posts one new event on the default EventBus, chosen by action; every value other than 0,
        // 1 and 2 sends an IdleEvent.
        switch (action)
        {
        case 0:
            // Type 0 screenshots in VendorDeviceControl post this case after ten seconds, naming
            // the same path as their broadcast.
            EventBus.getDefault().post(new ScreenshotRequest("/sdcard/Pictures/screen.jpg"));
            return;

        case 1:
            EventBus.getDefault().post(new SplashRequest(0, ScheduleItem.forSplash(), "splash"));
            return;

        case 2:
            EventBus.getDefault().post(new ReadyEvent());
            return;

        default:
            EventBus.getDefault().post(new IdleEvent());
            break;
        }
    }

    public final int action;
}
