package stubs.xmr;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

/**
 * Stand-in for the CMS's XMR publisher, the push service displays subscribe to (GAPS 4.2).
 * A JeroMQ PUB socket bound on tcp://127.0.0.1:PORT sends two-frame messages [topic, body]:
 * ["H", seconds since the epoch] every 10 seconds (the heartbeat), and [channel, json] for each
 * {@code xmr/*.json} file dropped into the content folder (in name order, each sent once, then
 * moved to {@code xmr/sent/}) or handed over by {@link #publishMessage(String)}. A message goes
 * to every known channel: a display's channel is the xmrChannel it sends with RegisterDisplay, given
 * here as an argument, by {@link #addChannel(String)}, or read from the RegisterDisplay records the
 * CMS stand-in keeps under {@code received/}. Files wait while no channel is known.
 * Start: {@code XmrPublisher PORT CONTENT_FOLDER [CHANNEL]}.
 */
public class XmrPublisher implements AutoCloseable
{
    public static final long HEARTBEAT_MS = 10000L;
    public static final long SCAN_MS = 500L;

    public final int port;
    public final File received;
    public final File inbox;
    public final File sent;
    public final Set<String> channels = new CopyOnWriteArraySet<>();

    private final ZContext context = new ZContext();
    private final ZMQ.Socket socket;
    private final Thread thread;
    private volatile boolean running = true;

    public XmrPublisher(int port, File content, String channel)
    {
        this.port = port;
        this.received = new File(content, "received");
        this.inbox = new File(content, "xmr");
        this.sent = new File(this.inbox, "sent");
        this.sent.mkdirs();
        addChannel(channel);
        this.context.setLinger(0);
        this.socket = this.context.createSocket(SocketType.PUB);
        this.socket.bind("tcp://127.0.0.1:" + port);
        this.thread = new Thread(this::loop, "XmrPublisher");
        this.thread.setDaemon(true);
        this.thread.start();
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length < 2)
        {
            System.err.println("usage: XmrPublisher PORT CONTENT_FOLDER [CHANNEL]");
            System.exit(2);
        }
        XmrPublisher publisher = new XmrPublisher(Integer.parseInt(args[0]), new File(args[1]), args.length > 2 ? args[2] : "");
        System.out.println("XMR stand-in on tcp://127.0.0.1:" + publisher.port + ", channels " + publisher.channels
                + ", messages from " + publisher.inbox.getAbsolutePath());
        Thread.currentThread().join();
    }

    /**
     * A display's channel to publish messages on (empty or known ones are ignored).
     */
    public void addChannel(String channel)
    {
        if (channel != null && !channel.trim().isEmpty() && this.channels.add(channel.trim()))
        {
            System.out.println("XMR stand-in: channel " + channel.trim());
        }
    }

    /**
     * Publishes one message on every known channel; returns how many channels it went to.
     */
    public int publishMessage(String json)
    {
        for (String channel : this.channels)
        {
            publish(channel, json);
        }
        return this.channels.size();
    }

    public void publish(String topic, String body)
    {
        synchronized (this.socket)
        {
            this.socket.sendMore(topic);
            this.socket.send(body);
        }
    }

    private void loop()
    {
        long nextHeartbeat = 0L;
        while (this.running)
        {
            try
            {
                long now = System.currentTimeMillis();
                if (now >= nextHeartbeat)
                {
                    publish("H", String.valueOf(now / 1000L));
                    nextHeartbeat = now + HEARTBEAT_MS;
                }
                learnChannels();
                sendDroppedFiles();
                Thread.sleep(SCAN_MS);
            }
            catch (InterruptedException e)
            {
                return;
            }
            catch (Exception e)
            {
                System.err.println("XMR stand-in: " + e);
            }
        }
    }

    private void learnChannels() throws IOException
    {
        File[] records = this.received.listFiles((dir, name) -> name.contains("RegisterDisplay"));
        for (File record : records == null ? new File[0] : records)
        {
            for (String line : Files.readAllLines(record.toPath(), StandardCharsets.UTF_8))
            {
                if (line.startsWith("xmrChannel="))
                {
                    addChannel(line.substring("xmrChannel=".length()));
                }
            }
        }
    }

    private void sendDroppedFiles() throws IOException
    {
        File[] files = this.inbox.listFiles((dir, name) -> name.endsWith(".json"));
        if (files == null || this.channels.isEmpty())
        {
            return;
        }
        Arrays.sort(files);
        for (File file : files)
        {
            String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
            int count = publishMessage(json);
            Files.move(file.toPath(), new File(this.sent, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.out.println("XMR stand-in: sent " + file.getName() + " to " + count + " channel(s)");
        }
    }

    @Override
    public void close()
    {
        this.running = false;
        this.thread.interrupt();
        try
        {
            this.thread.join(2000L);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        this.context.close();
    }
}
