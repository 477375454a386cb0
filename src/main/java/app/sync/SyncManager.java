package app.sync;

import android.content.Context;
import android.os.SystemClock;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.greenrobot.event.EventBus;

import java.util.concurrent.LinkedBlockingQueue;

import org.joda.time.DateTime;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

import app.events.ScheduleRequestEvent;
import app.events.SyncConfigEvent;
import app.events.SyncEndEvent;
import app.events.SyncLayoutEvent;
import app.events.SyncNotifyEvent;
import app.events.SyncSubLayoutNextEvent;
import app.events.SyncSubLayoutStartEvent;
import app.events.SyncSubScheduleNormalEvent;
import app.events.SyncSubWidgetStartEvent;
import app.events.SyncWidgetEvent;

import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.xmds.Configuration;

/**
 * Keeps a sync group playing together. The lead publishes (PUB, bound on syncPublisherPort)
 * frames ["H", its uptime] every 5 seconds and ["sync", JSON of a sync event with "action" = its
 * class name]; it takes requests from followers on a PULL socket one port up. A follower
 * subscribes to the lead (syncGroup is the lead's address), derives its clock offset from the
 * heartbeats and turns the lead's events (layout and synced-region widget starts) into SyncSub*
 * events; it sends "request" when a schedule check is asked for, and the lead answers with the
 * layout it last told followers to prepare.
 */
public class SyncManager
{
    public static final String TAG = "XFA:SyncManager";
    public static final long HEARTBEAT_MS = 5000L;
    public static final int POLL_MS = 100;

    public final Context context;
    public volatile boolean subscribed;
    public volatile boolean running;
    /** The role, lead's port and group as configured when opened; kept until reopened. */
    public volatile boolean lead;
    public int port;
    public String group;
    public Thread thread;
    public final LinkedBlockingQueue<String> outbox = new LinkedBlockingQueue<>();
    /** Lead: the last "prepare next layout" message, re-sent to a follower that asks. */
    public volatile String lastPrepare;

    public SyncManager(Context context)
    {
        this.context = context;
        open();
    }

    /**
     * Starts the lead or follower thread, as configured; nothing when not in a sync group.
     */
    public synchronized void open()
    {
        this.lead = Configuration.isSyncLead();
        this.port = Configuration.syncPublisherPort;
        this.group = Configuration.syncGroup;
        if (this.lead)
        {
            this.running = true;
            this.thread = new Thread(this::lead, "SyncLead");
            this.thread.start();
        }
        else if (Configuration.isSyncFollower())
        {
            this.running = true;
            this.thread = new Thread(this::follow, "SyncFollower");
            this.thread.start();
        }
    }

    public synchronized void close()
    {
        this.running = false;
        Thread worker = this.thread;
        this.thread = null;
        if (worker != null)
        {
            try
            {
                worker.join(POLL_MS * 20L);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
        this.subscribed = false;
        this.outbox.clear();
        this.lastPrepare = null;
    }

    public void onEventAsync(SyncConfigEvent event)
    {
        LogManager.getLogger(TAG).info("SyncConfigEvent: reopening");
        close();
        open();
    }

    public void onEventAsync(ScheduleRequestEvent event)
    {
        if (this.running && !this.lead)
        {
            this.outbox.offer("request");
        }
    }

    public void onEventAsync(SyncLayoutEvent event)
    {
        String message = publish(event);
        if (message != null)
        {
            // Once the layout starts nothing is waiting to be prepared.
            this.lastPrepare = event.tick == 0 ? message : null;
        }
    }

    public void onEventAsync(SyncEndEvent event)
    {
        if (publish(event) != null)
        {
            this.lastPrepare = null;
        }
    }

    public void onEventAsync(SyncNotifyEvent event)
    {
        if (publish(event) != null)
        {
            this.lastPrepare = null;
        }
    }

    public void onEventAsync(SyncWidgetEvent event)
    {
        publish(event);
    }

    /**
     * Lead only: queues the event for the followers; returns the message, or null when not sent.
     */
    public String publish(Object event)
    {
        if (!this.running || !this.lead)
        {
            return null;
        }

        JsonObject json = new Gson().toJsonTree(event).getAsJsonObject();
        json.addProperty("action", event.getClass().getSimpleName());
        String message = json.toString();
        this.outbox.offer(message);
        return message;
    }

    /**
     * The lead thread.
     */
    public void lead()
    {
        int port = this.port;
        try (ZContext zContext = new ZContext())
        {
            zContext.setLinger(0);
            ZMQ.Socket publisher = zContext.createSocket(SocketType.PUB);
            publisher.bind("tcp://*:" + port);
            ZMQ.Socket requests = zContext.createSocket(SocketType.PULL);
            requests.setReceiveTimeOut(POLL_MS);
            requests.bind("tcp://*:" + (port + 1));
            LogManager.getLogger(TAG).info("lead: publishing on port %s", port);

            long nextHeartbeat = 0L;
            while (this.running)
            {
                // Heartbeats are paced by the wall clock and carry the uptime tick base that sync
                // events use.
                long now = System.currentTimeMillis();
                if (now >= nextHeartbeat)
                {
                    publisher.sendMore("H");
                    publisher.send(String.valueOf(SystemClock.uptimeMillis()));
                    nextHeartbeat = now + HEARTBEAT_MS;
                }

                String message;
                while ((message = this.outbox.poll()) != null)
                {
                    publisher.sendMore("sync");
                    publisher.send(message);
                }

                String request = requests.recvStr();
                String prepare = this.lastPrepare;
                if (request != null && prepare != null)
                {
                    publisher.sendMore("sync");
                    publisher.send(prepare);
                }
            }
        }
        catch (Exception e)
        {
            LogManager.getLogger(TAG).error("lead: port %s, e = %s", port, e.getMessage());
        }
    }

    /**
     * The follower thread.
     */
    public void follow()
    {
        String lead = "tcp://" + this.group + ":";
        int port = this.port;
        try (ZContext zContext = new ZContext())
        {
            zContext.setLinger(0);
            ZMQ.Socket subscriber = zContext.createSocket(SocketType.SUB);
            subscriber.setReceiveTimeOut(POLL_MS);
            subscriber.connect(lead + port);
            subscriber.subscribe("H");
            subscriber.subscribe("sync");
            ZMQ.Socket requests = zContext.createSocket(SocketType.PUSH);
            requests.setSendTimeOut(0);
            requests.connect(lead + (port + 1));
            LogManager.getLogger(TAG).info("follow: subscribed to %s%s", lead, port);

            while (this.running)
            {
                String request;
                while ((request = this.outbox.poll()) != null)
                {
                    requests.send(request);
                }

                String topic = subscriber.recvStr();
                if (topic == null)
                {
                    continue;
                }

                String body = subscriber.hasReceiveMore() ? subscriber.recvStr() : "";
                while (subscriber.hasReceiveMore())
                {
                    subscriber.recvStr();
                }

                try
                {
                    receive(topic, body);
                }
                catch (Exception e)
                {
                    LogManager.getLogger(TAG).error("follow: unreadable %s message %s, e = %s", topic, body, e.getMessage());
                }
            }
        }
        catch (Exception e)
        {
            LogManager.getLogger(TAG).error("follow: %s%s, e = %s", lead, port, e.getMessage());
        }
        this.subscribed = false;
    }

    /**
     * Follower: handles one message from the lead.
     */
    public void receive(String topic, String body)
    {
        DateTime now = new DateTime();
        Xibo.lastSyncTime = now;

        if (topic.equals("H"))
        {
            long leadUptime = Long.parseLong(body.trim());
            // Added to the lead's ticks, this gives this device's uptime ticks.
            Xibo.clockOffset = SystemClock.uptimeMillis() - leadUptime;
            Xibo.lastHeartbeat = now;
            this.subscribed = true;
            return;
        }

        JsonObject json = JsonParser.parseString(body).getAsJsonObject();
        String action = json.get("action").getAsString();
        switch (action)
        {
            case "SyncLayoutEvent":
                int scheduleId = json.get("scheduleId").getAsInt();
                long tick = json.get("tick").getAsLong();
                if (tick > 0)
                {
                    SyncSubLayoutStartEvent start = new SyncSubLayoutStartEvent();
                    start.scheduleId = scheduleId;
                    start.tick = tick;
                    EventBus.getDefault().post(start);
                }
                else
                {
                    SyncSubLayoutNextEvent next = new SyncSubLayoutNextEvent();
                    next.scheduleId = scheduleId;
                    EventBus.getDefault().post(next);
                }
                break;
            case "SyncWidgetEvent":
                SyncSubWidgetStartEvent widget = new SyncSubWidgetStartEvent();
                widget.scheduleId = json.get("scheduleId").getAsInt();
                widget.regionId = json.get("syncKey").getAsString();
                widget.sequence = json.get("sequence").getAsInt();
                widget.mediaId = json.get("mediaId").getAsString();
                widget.offset = json.get("tick").getAsLong();
                EventBus.getDefault().post(widget);
                break;
            case "SyncEndEvent":
            case "SyncNotifyEvent":
                EventBus.getDefault().post(new SyncSubScheduleNormalEvent());
                break;
            default:
                LogManager.getLogger(TAG).debug("receive: ignored %s", action);
        }
    }
}
