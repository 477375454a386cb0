package app.layout;

import android.widget.AbsoluteLayout;

import uk.org.galrivio.log.LogManager;

/**
 * Deferred step of the LayoutManager, chosen by kind: 0 clears the queued retry and starts the next
 * layout, 1 starts the next layout, 2 prepares the next layout, 3 brings the current layout and the
 * overlays to the front once the old layout's exit transitions are over.
 */
public final class LayoutTask implements Runnable
{
    public final LayoutManager layoutManager;
    public final int kind;

    public LayoutTask(LayoutManager layoutManager, int kind)
    {
        this.layoutManager = layoutManager;
        this.kind = kind;
    }

    @Override
    public void run()
    {
        LayoutManager manager = this.layoutManager;
        switch (this.kind)
        {
            case 0:
                manager.retryQueued = false;
                manager.startNextLayout();
                break;
            case 1:
                manager.startNextLayout();
                break;
            case 2:
                manager.setNextLayout();
                break;
            default:
                synchronized (manager.lock)
                {
                    // The layout may have been replaced or stopped while the transitions ran.
                    if (manager.currentLayout == null)
                    {
                        LogManager.getLogger("XFA:LayoutManager").debug("bringToFront: no current layout");
                        return;
                    }
                    manager.currentLayout.bringRegionsToFront();
                    manager.bringOverlaysBackOnTop();
                    ((AbsoluteLayout) manager.viewHolder.d).requestLayout();
                }
                break;
        }
    }
}
