package device.control2;

import events.ScreenshotRequest;
import events.SplashRequest;
import events.ReadyEvent;
import events.IdleEvent;

import app.layout.ScheduleItem;

import h4.c_2;

public final class ActionRunnable
    implements Runnable
{

    public ActionRunnable(int i)
    {
        action = i;
    }

    public final void run()
    {
        // Hands one new event to c_2.b().e(), chosen by action; every value other than 0, 1 and 2
        // sends an IdleEvent.
        switch (action)
        {
        case 0: // '\0'
            c_2.b().e(new ScreenshotRequest("/sdcard/Pictures/screen.jpg"));
            return;

        case 1: // '\001'
            c_2.b().e(new SplashRequest(0, ScheduleItem.forSplash(), "splash"));
            return;

        case 2: // '\002'
            c_2.b().e(new ReadyEvent());
            return;

        default:
            c_2.b().e(new IdleEvent());
            break;
        }
    }

    public final int action;
}
