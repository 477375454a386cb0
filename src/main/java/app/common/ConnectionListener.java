/*
 * The ServiceConnection for the DisplayManager's binding to the XMR subscriber service. On connect
 * it sets xmrBound and gives the service's binder the DisplayManager's xmrListener as its handler.
 * On disconnect it only clears the flag.
 */
package app.common;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.layout.DisplayManager;

import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.xmr.XmrSubscriberService;

/**
 * The DisplayManager's binding to the XMR subscriber: once bound, XMR messages go to its handler.
 */
public final class ConnectionListener implements ServiceConnection
{
    public final DisplayManager displayManager;
    public final int kind;

    public ConnectionListener(DisplayManager displayManager, int kind)
    {
        this.displayManager = displayManager;
        this.kind = kind;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        LogManager.getLogger("XFA:DisplayManager").info("onServiceConnected: %s", name);
        // The cast below holds only when the service returns its own XmrSubscriberService.Binder;
        // any other binder throws ClassCastException.
        this.displayManager.xmrBound = true;
        ((XmrSubscriberService.Binder) service).setHandler(this.displayManager.xmrListener);
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        LogManager.getLogger("XFA:DisplayManager").info("onServiceDisconnected: %s", name);
        // Android calls this when the service's process stops; the binding itself remains, and a
        // restart brings another onServiceConnected that installs the handler again.
        this.displayManager.xmrBound = false;
    }
}
