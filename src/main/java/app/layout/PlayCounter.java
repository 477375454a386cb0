package app.layout;

import android.content.Context;

import java.util.HashMap;

import org.joda.time.LocalDateTime;

/**
 * Proof-of-play bookkeeping: the open reports by event key, and the layout plays per schedule in
 * the current hour (cleared by the first play of a new hour). Lock on PlayCounter.lock.
 */
public final class PlayCounter
{
    public static final Object lock = new Object();

    public final HashMap reports = new HashMap();
    public final HashMap<Integer, Integer> counts = new HashMap<>();
    public LocalDateTime lastCount = new LocalDateTime();
    public final Context context;

    public PlayCounter(Context context)
    {
        this.context = context;
    }

    /**
     * Plays of the schedule in the current hour; counts last updated in an earlier hour are stale
     * and count as 0.
     */
    public int getHourlyCount(int scheduleId)
    {
        synchronized (lock)
        {
            LocalDateTime hourStart = new LocalDateTime().withMillisOfSecond(0).withSecondOfMinute(0).withMinuteOfHour(0);
            if (this.lastCount.isBefore(hourStart))
            {
                return 0;
            }
            Integer count = this.counts.get(scheduleId);
            return count == null ? 0 : count;
        }
    }
}
