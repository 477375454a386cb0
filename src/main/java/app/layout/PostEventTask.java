package app.layout;

import h4.EventBus;
import r6.PlayerEvent;
import t6.PlayerHost;

/**
 * Runnable that posts a PlayerEvent for the payload; every kind posts the same event.
 */
public final class PostEventTask implements Runnable {
    public final PlayerHost payload;
    public final int kind;

    public PostEventTask(PlayerHost payload, int kind) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                EventBus.getInstance().post(new PlayerEvent(this.payload));
                return;
            case 1:
                EventBus.getInstance().post(new PlayerEvent(this.payload));
                return;
            default:
                EventBus.getInstance().post(new PlayerEvent(this.payload));
        }
    }
}
