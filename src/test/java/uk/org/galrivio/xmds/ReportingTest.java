/*
 * Checks that proof-of-play rows and log rows in the player's SQLite database are aggregated,
 * batched and sent by StatsDispatch and LogDispatch. It also checks what happens to the rows when
 * the CMS accepts a send, refuses it or asks for a back-off. A MockWebServer plays the CMS: its
 * dispatcher answers every request according to the answer field. setUp points Configuration's
 * XMDS URL and key at that server and marks XMDS reachable with no pending retry. Tests read each
 * request in turn with submitted, then check the database with count.
 */
package uk.org.galrivio.xmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.StringReader;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.DocumentBuilderFactory;

import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import app.layout.Layout;
import app.layout.PlayerRig;
import app.zalsanex.request.XmdsBase;
import data.DatabaseHelper;
import data.LogEntry;
import data.ReportEntry;
import data.StatusReport;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import uk.org.galrivio.player.Xibo;

/**
 * Proof of play and logs, stored and sent by SubmitStats / SubmitLog to a MockWebServer CMS.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportingTest
{
    private final Context context = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    private SQLiteDatabase db;
    /** The CMS's answer: success=true/false, "500" a SOAP fault, "429" back off for 120 s. */
    private volatile String answer = "true";

    @Before
    public void setUp() throws Exception
    {
        // The dispatcher runs on the server's threads and reads answer on each request, so a test
        // can change the reply between sends. Any answer other than 429 or 500 is sent as the
        // success value in a SOAP body.
        this.server.setDispatcher(new okhttp3.mockwebserver.Dispatcher()
        {
            @Override
            public MockResponse dispatch(RecordedRequest request)
            {
                String soap = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>";
                if (answer.equals("429")) return new MockResponse().setResponseCode(429).setHeader("Retry-After", "120");
                if (answer.equals("500")) return new MockResponse().setResponseCode(500)
                        .setBody(soap + "<SOAP-ENV:Fault><faultstring>Server Key is not valid</faultstring></SOAP-ENV:Fault></SOAP-ENV:Body></SOAP-ENV:Envelope>");
                return new MockResponse().setBody(soap + "<R><success>" + answer + "</success></R></SOAP-ENV:Body></SOAP-ENV:Envelope>");
            }
        });
        this.server.start();
        Configuration.xmdsUrl = this.server.url("/xmds.php").toString();
        Configuration.serverKey = "key";
        // Version 7, reachable, and no retry time, so sends go out at once.
        AppState.xmdsVersion = 7;
        Xibo.xmdsReachable = true;
        XmdsBase.retryAt = null;
        // The tests insert and count rows directly in the same database the dispatchers read.
        this.db = DatabaseHelper.getInstance(this.context).getDatabase();
    }

    @After
    public void tearDown() throws Exception
    {
        XmdsBase.retryAt = null;
        Xibo.xmdsReachable = false;
        // Reloading from preferences resets the Configuration fields the tests change: the URL,
        // aggregation level, stats switch and log settings.
        Configuration.load(PreferenceManager.getDefaultSharedPreferences(this.context), this.context, true);
        this.server.shutdown();
    }

    @Test
    public void layoutPlayedEndToEndLeavesOneStatRowAndItsSubmitStatsPayload() throws Exception
    {
        // Layout 7 may play once an hour (its widget sends no stats); then default layout 8 plays.
        PlayerRig rig = new PlayerRig("");
        try {
            String region = "<region id=\"1\" width=\"50\" height=\"50\" top=\"0\" left=\"0\"><media type=\"image\" ";
            rig.layout(7, region + "id=\"71\" duration=\"2\" enableStat=\"0\"><options><uri>logo.png</uri></options></media></region>");
            rig.layout(8, region + "id=\"81\" duration=\"100\"><options><uri>logo.png</uri></options></media></region>");
            rig.write("schedule.xml", "<schedule><default file=\"8\"/><layout file=\"7\" scheduleid=\"3\" priority=\"0\" maxPlaysPerHour=\"1\""
                    + " fromdt=\"2000-01-01 00:00:00\" todt=\"2100-01-01 00:00:00\"/></schedule>");
            rig.start();
            // The player asks for its first assessment 2.5 s in and makes it on a background thread: it
            // must land before the 10 s splash ends, or the 100 s default plays first.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
            // Both waits poll without running the main looper, so layout 7 is on the schedule
            // before the rig waits for it to play.
            await(() -> scheduled(rig, 7));
            rig.waitForLayout(7);
            Layout first = rig.current();
            rig.idleUntil("the end of layout 7", () -> rig.current() != first);
            // The row is stored on background threads; the main looper waits, so 7 cannot end again meanwhile.
            await(() -> count("stat") > 0);
            assertEquals(1, count("stat"));
            // Set again so the send reaches this server whatever the running player has loaded
            // into Configuration.
            Configuration.xmdsUrl = this.server.url("/xmds.php").toString();

            new StatsDispatch(this.context).run();
            String body = submitted("submitStats");
            // Both times are 19 characters of digits, dashes, spaces and colons. A layout stat
            // carries null media and tag, and a count of 1.
            assertTrue(body, body.matches("(?s).*<log><stat type=\"layout\" fromdt=\"[-0-9 :]{19}\" todt=\"[-0-9 :]{19}\" layoutid=\"7\" scheduleid=\"3\""
                    + " mediaid=\"null\" tag=\"null\" duration=\"\\d+\" count=\"1\"></stat></log>.*"));
            // A successful send deletes the row.
            assertEquals(0, count("stat"));

            // The play met the hourly maximum: the schedule drops layout 7 (assessed on a background thread).
            await(() -> !scheduled(rig, 7));
            rig.waitForLayout(8);
            // The play counts against schedule 3, the scheduleid of layout 7's entry.
            assertTrue(rig.dm.statManager.getHourlyCount(3) >= 1);
        } finally {
            rig.stop();
        }
    }

    @Test
    public void hourlyAndDailyAggregationMergeRowsAndEngagements() throws Exception
    {
        // Plays start at 10:05 yesterday, so their hour and day are complete and can be
        // aggregated.
        LocalDateTime yesterday = new LocalDateTime().minusDays(1).withTime(10, 5, 0, 0);
        Configuration.aggregationLevel = "Hourly";
        // Hourly: the 10:05 and 10:15 plays share the 10:00–11:00 bucket. That gives duration 20 +
        // 30 = 50, count 2, and engagement a with count 2 and duration 4 + 6 = 10. The 12:05 play
        // forms its own bucket with duration 10.
        store(yesterday, 20, "CRITERIA|a", 4);
        store(yesterday.plusMinutes(10), 30, "CRITERIA|a", 6);
        store(yesterday.plusHours(2), 10, "CRITERIA|b", 1);
        store(new LocalDateTime(), 5, null, 0); // ends in this hour: not aggregated yet

        new StatsDispatch(this.context).run();
        String hourly = submitted("submitStats");
        assertTrue(hourly, hourly.contains("fromdt=\"" + print(yesterday.withMinuteOfHour(0)) + "\" todt=\"" + print(yesterday.withMinuteOfHour(0).plusHours(1))
                + "\" layoutid=\"7\" scheduleid=\"3\" mediaid=\"null\" tag=\"null\" duration=\"50\" count=\"2\" ><engagements><engagement tag=\"CRITERIA|a\" count=\"2\" duration=\"10\">"));
        assertTrue(hourly, hourly.contains("duration=\"10\" count=\"1\" ><engagements><engagement tag=\"CRITERIA|b\" count=\"1\" duration=\"1\">"));
        // Only the row from the current hour stays.
        assertEquals(1, count("stat"));

        // Emptying the table also drops that current-hour row, so the daily run starts from just
        // the two rows below.
        this.db.delete("stat", null, null);
        Configuration.aggregationLevel = "Daily";
        store(yesterday, 20, "CRITERIA|a", 4);
        store(yesterday.plusHours(2), 10, "CRITERIA|b", 1);
        // Daily: both plays fall in yesterday's midnight-to-midnight bucket, giving duration 20 +
        // 10 = 30, count 2, and one engagement for each criteria.
        new StatsDispatch(this.context).run();
        String daily = submitted("submitStats");
        assertTrue(daily, daily.contains("fromdt=\"" + print(yesterday.withTime(0, 0, 0, 0)) + "\" todt=\"" + print(yesterday.plusDays(1).withTime(0, 0, 0, 0))
                + "\" layoutid=\"7\" scheduleid=\"3\" mediaid=\"null\" tag=\"null\" duration=\"30\" count=\"2\" ><engagements>"
                + "<engagement tag=\"CRITERIA|a\" count=\"1\" duration=\"4\"></engagement><engagement tag=\"CRITERIA|b\" count=\"1\" duration=\"1\">"));
        assertEquals(0, count("stat"));
    }

    @Test
    public void refusedOrBackedOffSendsKeepTheRows() throws Exception
    {
        // One finished one-minute play and one log entry, both pending.
        store(new LocalDateTime().minusMinutes(1), 60, null, 0);
        Dispatcher.report(new LogEntry(this.context, "test", "an error"), true);

        for (String refusal : new String[]{"false", "500"}) {
            this.answer = refusal;
            new StatsDispatch(this.context).run();
            submitted("submitStats");
            sendLogs();
            submitted("submitLog");
            // After a refusal the stat row is unclaimed again (processing 0), and the log row is
            // kept with no log row left claimed.
            assertEquals(refusal, 1, count("stat WHERE processing = 0"));
            assertEquals(refusal, 1, count("log WHERE message = 'an error'"));
            assertEquals(refusal, 0, count("log WHERE processing != 0"));
        }
        // Asked to back off: kept, and nothing is sent for the 120 s asked for.
        this.answer = "429";
        // On a 429 with Retry-After 120 the send is made once, the row is kept, and retryAt is set
        // about 120 s ahead.
        new StatsDispatch(this.context).run();
        submitted("submitStats");
        assertEquals(1, count("stat WHERE processing = 0"));
        assertTrue(XmdsBase.retryAt.isAfter(new LocalDateTime().plusSeconds(100)));
        this.answer = "true";
        new StatsDispatch(this.context).run();
        sendLogs();
        // Two refused rounds of one stats and one log request make 4, and the backed-off send
        // makes 5. So while retryAt lies ahead, neither dispatcher sends anything.
        assertEquals(5, this.server.getRequestCount());

        // Stats off: nothing claimed, nothing sent.
        XmdsBase.retryAt = null;
        // With stats off, nothing is claimed or sent, even with the back-off cleared.
        Configuration.statsEnabled = false;
        new StatsDispatch(this.context).run();
        assertEquals(5, this.server.getRequestCount());
        assertEquals(1, count("stat WHERE processing = 0"));
    }

    @Test
    public void logsArePurgedByAgeAndSentInOrderInBatches() throws Exception
    {
        // The row inserted directly is dated 11 days back, older than the 10-day limit, and is
        // expected to be purged rather than sent.
        Configuration.logLevel = "audit";
        Configuration.maxLogAge = 10;
        ContentValues old = new ContentValues();
        old.put("dt", print(new LocalDateTime().minusDays(11)));
        old.put("cat", "error");
        old.put("message", "too old");
        this.db.insert("log", null, old);
        // 120 entries plus one alert fill more than one batch, as the assertions below show.
        for (int i = 0; i < 120; i++) {
            Dispatcher.report(new LogEntry(this.context, 2, "test", "entry " + i), true);
        }
        Dispatcher.raiseAlert(this.context, "App Start", "both", "ref", "alert");

        sendLogs();
        String first = submitted("submitLog");
        // The first batch holds 100 entries, 0 to 99, with neither the old row nor entry 100.
        assertFalse(first, first.contains("too old") || first.contains("entry 100<"));
        int previous = -1;
        for (int i = 0; i < 100; i++) {
            // Each entry must appear after the previous one. Starting previous at -1 also fails
            // any entry missing from the batch.
            int at = first.indexOf("<method>test</method><message>entry " + i + "</message>");
            assertTrue("entry " + i, at > previous);
            previous = at;
        }

        sendLogs();
        // The rest, up to entry 119, go in the second batch along with the alert, sent as an event
        // with its type, alert type and ref.
        String second = submitted("submitLog");
        assertTrue(second, second.contains("entry 119<") && second.contains("category=\"event\"><eventType>App Start</eventType><alertType>both</alertType><ref>ref</ref>"));
        assertFalse(second.contains("entry 99<"));
        // Every row sent or purged is gone from the table.
        assertEquals(0, count("log WHERE message LIKE 'entry%' OR message = 'too old'"));
    }

    @Test
    public void aLogMessageWithMarkupIsSentAsText() throws Exception
    {
        Dispatcher.report(new LogEntry(this.context, "test", "Body: <html> & more"), true);
        sendLogs();
        RecordedRequest request = this.server.takeRequest(5, TimeUnit.SECONDS);
        // The log XML travels as the text of the logXml element. Parsing it again must give back
        // the message's markup characters as plain text.
        String logXml = parse(request.getBody().readUtf8()).getElementsByTagName("logXml").item(0).getTextContent();
        assertTrue(logXml, parse(logXml).getDocumentElement().getTextContent().contains("Body: <html> & more"));
    }

    private static Document parse(String xml) throws Exception
    {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /** Stores a layout play as the DisplayManager does, through StatusReport. */
    private void store(LocalDateTime start, int seconds, String criteria, int engaged)
    {
        // Rows carry layout 7 and schedule 3, as the payloads show. A criteria string adds one
        // engagement with count 1 and duration engaged.
        StatusReport report = new StatusReport(this.context, 3, 7);
        report.start = start;
        report.end = start.plusSeconds(seconds);
        if (criteria != null) {
            ReportEntry entry = new ReportEntry();
            entry.tag = criteria;
            entry.count = 1;
            entry.duration = engaged;
            report.entries.add(entry);
        }
        // run stores the row the way the player does.
        report.run();
    }

    private void sendLogs()
    {
        LogDispatch dispatch = new LogDispatch();
        // LogDispatch takes its context through this field, which is set before run.
        dispatch.context = this.context;
        dispatch.run();
    }

    private static String print(LocalDateTime time)
    {
        return Configuration.dateTimeFormatter.print(time);
    }

    /** The XML sent by the next request, which must call the given method. */
    private String submitted(String method) throws Exception
    {
        RecordedRequest request = this.server.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull(method + " not sent", request);
        assertTrue(request.getPath(), request.getPath().endsWith("method=" + method));
        // Request bodies escape the inner XML; turning &lt; and &gt; back lets tests match it as
        // markup.
        return request.getBody().readUtf8().replace("&lt;", "<").replace("&gt;", ">");
    }

    /** Waits (without running the main looper) for the player's background threads to bring about done. */
    private static void await(BooleanSupplier done) throws Exception
    {
        // Polls every 10 ms for up to 60 s.
        long end = System.currentTimeMillis() + 60000L;
        while (!done.getAsBoolean())
        {
            assertTrue("timed out waiting for the player's background work", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private static boolean scheduled(PlayerRig rig, int layoutId)
    {
        // The schedule is rebuilt on background threads, so it is read under the layout manager's
        // lock.
        synchronized (rig.dm.layoutManager.lock) {
            return rig.dm.layoutManager.schedule.stream().anyMatch(item -> item.layoutId == layoutId);
        }
    }

    private int count(String from)
    {
        // from is pasted into the query, so it may be a table name followed by a WHERE clause. The
        // cursor is closed on return.
        try (Cursor cursor = this.db.rawQuery("SELECT COUNT(*) FROM " + from, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }
}
