/*
 * Keeps a ZeroMQ SUB connection to the CMS's XMR publisher on its own thread while the service is
 * bound. onBind reads the address, channel and key from the intent and starts the thread, and
 * onUnbind and onDestroy stop it. The volatile running flag ends the receive loop, which wakes at
 * least once per receive timeout to check it. Heartbeats update the server time, and channel
 * messages go to the handler the binder last set.
 */
package uk.org.galrivio.xmr;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.common.base.Strings;

import org.joda.time.DateTime;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

import app.layout.XmrHandler;

import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.player.Xibo;

/**
 * Listens to the CMS's XMR publisher while bound. Extras XMR_ADDRESS (a tcp:// address),
 * XMR_CHANNEL (the display's channel) and XMR_CMS_KEY. Messages come as frames [topic, body]:
 * topic "H" is the publisher's heartbeat, topic = channel carries a JSON message for the handler.
 */
public class XmrSubscriberService extends Service
{
    public static final String TAG = "XFA:XMR";
    /**
     * Bounds each recvStr wait, so the loop notices a stop within about a second; stopSubscriber
     * waits three times this for the thread.
     */
    public static final int RECEIVE_TIMEOUT_MS = 1000;

    /**
     * Given to the binder: sets where messages go.
     */
    public class Binder extends android.os.Binder
    {
        public void setHandler(XmrHandler handler)
        {
            XmrSubscriberService.this.handler = handler;
        }
    }

    public final Binder binder = new Binder();
    /**
     * Volatile because the binder sets it on a caller's thread while the subscriber thread reads
     * it.
     */
    public volatile XmrHandler handler;
    public volatile boolean running;
    public Thread thread;
    public String address;
    public String channel;
    public String cmsKey;

    @Override
    public IBinder onBind(Intent intent)
    {
        this.address = intent.getStringExtra("XMR_ADDRESS");
        this.channel = intent.getStringExtra("XMR_CHANNEL");
        this.cmsKey = intent.getStringExtra("XMR_CMS_KEY");
        startSubscriber();
        return this.binder;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        stopSubscriber();
        return false;
    }

    @Override
    public void onDestroy()
    {
        stopSubscriber();
        super.onDestroy();
    }

    public synchronized void startSubscriber()
    {
        // Ends any thread already running first, so at most one subscriber holds a socket; the
        // monitor is reentrant, so this nested synchronized call does not block.
        stopSubscriber();
        if (Strings.isNullOrEmpty(this.address) || !this.address.startsWith("tcp://") || Strings.isNullOrEmpty(this.channel))
        {
            LogManager.getLogger(TAG).error("start: cannot subscribe to %s on channel %s", this.address, this.channel);
            return;
        }

        this.running = true;
        this.thread = new Thread(this::subscribe, "XmrSubscriber");
        this.thread.start();
    }

    public synchronized void stopSubscriber()
    {
        this.running = false;
        Thread subscriber = this.thread;
        this.thread = null;
        if (subscriber != null)
        {
            try
            {
                // Waits up to 3000 ms, time for the loop to time out on recvStr and see running
                // false; after that the thread is left to end on its own.
                subscriber.join(RECEIVE_TIMEOUT_MS * 3L);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * The subscriber thread: receives until stopped.
     */
    public void subscribe()
    {
        String channel = this.channel;
        try (ZContext context = new ZContext())
        {
            // Linger 0 makes closing the context drop anything unsent instead of waiting on it.
            context.setLinger(0);
            ZMQ.Socket socket = context.createSocket(SocketType.SUB);
            socket.setReceiveTimeOut(RECEIVE_TIMEOUT_MS);
            socket.connect(this.address);
            // ZeroMQ subscriptions match topic prefixes, so a topic made of the channel followed
            // by more text also arrives; the exact checks below ignore it.
            socket.subscribe(channel);
            socket.subscribe("H");
            LogManager.getLogger(TAG).info("subscribe: connected to %s, channel %s", this.address, channel);

            while (this.running)
            {
                String topic = socket.recvStr();
                if (topic == null)
                {
                    // A null topic means the timeout passed with no message, and looping back
                    // re-checks running.
                    continue;
                }

                String body = socket.hasReceiveMore() ? socket.recvStr() : "";
                // Drops any frames after the body, so the next recvStr starts at a topic.
                while (socket.hasReceiveMore())
                {
                    socket.recvStr();
                }

                if (topic.equals("H"))
                {
                    Xibo.serverTime = new DateTime();
                }
                else if (topic.equals(channel))
                {
                    // Read once, so a handler replaced mid-message is not read twice.
                    XmrHandler target = this.handler;
                    if (target != null)
                    {
                        target.onMessage(body);
                    }
                    else
                    {
                        LogManager.getLogger(TAG).error("subscribe: no handler for a message on %s", channel);
                    }
                }
            }
        }
        catch (Exception e)
        {
            LogManager.getLogger(TAG).error("subscribe: %s, e = %s", this.address, e.getMessage());
        }
        LogManager.getLogger(TAG).info("subscribe: stopped");
    }
}
