/*
 * Posts a PlayerEvent wrapping the stored action on the default EventBus; every kind value
 * produces the same event.
 */
package app.layout;

import de.greenrobot.event.EventBus;
import app.events.PlayerEvent;
import app.actions.Action;

public final class PostEventTask implements Runnable {
    public final Action payload;
    public final int kind;

    public PostEventTask(Action payload, int kind) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // The three branches are identical, so kind does not change the result.
        switch (this.kind) {
            case 0:
                EventBus.getDefault().post(new PlayerEvent(this.payload));
                return;
            case 1:
                EventBus.getDefault().post(new PlayerEvent(this.payload));
                return;
            default:
                EventBus.getDefault().post(new PlayerEvent(this.payload));
        }
    }
}
