/*
 * Drives the SOAP client against a MockWebServer, checking the version probe, the client each
 * protocol version gets from XmdsClientFactory, SOAP faults, the HTTP 429 back-off, and refused
 * submissions. setUp points Configuration's static URL and keys at the mock server and clears the
 * static retry time. Each response is queued in the order the client makes its calls, and
 * takeRequest reads the calls back in that order.
 */
package app.zalsanex.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import client.XmdsClientFactory;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import storage.Storage;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.Configuration;

@RunWith(RobolectricTestRunner.class)
public class XmdsRequestTest
{
    private MockWebServer server;
    private Context context;

    @Before
    public void setUp() throws Exception
    {
        context = RuntimeEnvironment.getApplication();
        server = new MockWebServer();
        server.start();
        AppState.httpClient = new OkHttpClient();
        Configuration.xmdsUrl = server.url("/xmds.php").toString();
        Configuration.serverKey = "secret";
        Configuration.hardwareKey = "hw1";
        // Static, and set by a 429 response, so it is cleared to keep one test's back-off out of
        // the others.
        XmdsBase.retryAt = null;
    }

    @After
    public void tearDown() throws Exception
    {
        server.shutdown();
    }

    private static String soapResult(String tag, String value)
    {
        // Wraps one result element in a SOAP envelope; callers pass the value XML-escaped, as the
        // schedule case does with &lt; and &gt;.
        return "<?xml version=\"1.0\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">"
            + "<SOAP-ENV:Body><ns1:Response xmlns:ns1=\"urn:xmds\"><" + tag + ">" + value + "</" + tag + ">"
            + "</ns1:Response></SOAP-ENV:Body></SOAP-ENV:Envelope>";
    }

    @Test
    public void versionProbeStoresTheVersionAndFallsBackToThree() throws Exception
    {
        server.enqueue(new MockResponse().setBody("7"));
        // A numeric body becomes the version and is stored in AppState, and the probe keeps the
        // query string it is given.
        assertEquals(7, XmdsBase.fetchXmdsVersion(context, Configuration.xmdsUrl + "?what", false));
        assertEquals(7, AppState.xmdsVersion);
        assertEquals("/xmds.php?what", server.takeRequest().getPath());

        server.enqueue(new MockResponse().setBody("<html>not a version</html>"));
        // A body that is not a number gives version 3, and that fallback is stored as well.
        assertEquals(3, XmdsBase.fetchXmdsVersion(context, Configuration.xmdsUrl + "?what", false));
        assertEquals(3, AppState.xmdsVersion);
    }

    @Test
    public void eachProtocolVersionSendsItsEnvelopeAndParsesTheResult() throws Exception
    {
        // For each version 3 to 7, the factory's client must report that version and send Schedule
        // to ?v=N&method=schedule.
        for (int version = 3; version <= 7; version++)
        {
            AppState.setXmdsVersion(context, version);
            XmdsBase client = XmdsClientFactory.getClient(context);
            assertEquals(version, client.getXmdsVersion());

            server.enqueue(new MockResponse().setBody(soapResult("ScheduleXml", "&lt;schedule v=\"" + version + "\"/&gt;")));
            // The escaped text inside ScheduleXml comes back unescaped, for example <schedule
            // v="5"/> for version 5.
            assertEquals("<schedule v=\"" + version + "\"/>", client.getSchedule());

            RecordedRequest request = server.takeRequest();
            assertEquals("/xmds.php?v=" + version + "&method=schedule", request.getPath());
            assertEquals("POST", request.getMethod());
            String body = request.getBody().readUtf8();
            assertTrue(body.contains("<tns:Schedule>"));
            assertTrue(body.contains("<serverKey xsi:type=\"xsd:string\">secret</serverKey>"));
            assertTrue(body.contains("<hardwareKey xsi:type=\"xsd:string\">hw1</hardwareKey>"));
            // Only version 3 sends a version element, with value 3; for versions 4 to 7 it is
            // absent.
            assertEquals(version == 3, body.contains("<version xsi:type=\"xsd:string\">3</version>"));
        }
    }

    @Test
    public void soapFaultBecomesXmdsException() throws Exception
    {
        AppState.setXmdsVersion(context, 5);
        // A 500 that carries a SOAP Fault must become an XmdsException whose errorMessage is the
        // faultstring.
        server.enqueue(new MockResponse().setResponseCode(500).setBody(
            "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"
            + "<SOAP-ENV:Fault><faultcode>Sender</faultcode><faultstring>Server key incorrect</faultstring>"
            + "</SOAP-ENV:Fault></SOAP-ENV:Body></SOAP-ENV:Envelope>"));
        try
        {
            XmdsClientFactory.getClient(context).getRequiredFiles();
            fail("a SOAP fault must throw");
        }
        catch (XmdsException e)
        {
            assertEquals("Server key incorrect", e.errorMessage);
        }
    }

    @Test
    public void tooManyRequestsSetsTheBackOffAndIsNotRetried() throws Exception
    {
        AppState.setXmdsVersion(context, 5);
        server.enqueue(new MockResponse().setResponseCode(429).setHeader("Retry-After", "120"));
        // Queued only to show the client does not retry: the request count stays at 1.
        server.enqueue(new MockResponse().setBody(soapResult("ScheduleXml", "late")));
        try
        {
            XmdsClientFactory.getClient(context).getSchedule();
            fail("HTTP 429 must throw");
        }
        catch (Storage expected)
        {
            // the back-off signal
        }
        assertEquals(1, server.getRequestCount());
        assertNotNull(XmdsBase.retryAt);
        // Retry-After 120 puts retryAt two minutes ahead; bounds of 100 and 121 s leave room for
        // time spent in the call.
        assertTrue(XmdsBase.retryAt.isAfter(new LocalDateTime().plusSeconds(100)));
        assertTrue(XmdsBase.retryAt.isBefore(new LocalDateTime().plusSeconds(121)));
    }

    @Test
    public void refusedLogsAndStatsThrow() throws Exception
    {
        AppState.setXmdsVersion(context, 5);
        XmdsBase client = XmdsClientFactory.getClient(context);
        // One response per call, in order: the log is refused, the stats are refused, then the
        // stats are accepted.
        server.enqueue(new MockResponse().setBody(soapResult("success", "false")));
        server.enqueue(new MockResponse().setBody(soapResult("success", "false")));
        server.enqueue(new MockResponse().setBody(soapResult("success", "true")));
        try
        {
            client.submitLog("<logs/>");
            fail("success=false must throw");
        }
        catch (XmdsException expected)
        {
            // refused
        }
        try
        {
            client.submitStats("<stats/>");
            fail("success=false must throw");
        }
        catch (XmdsException expected)
        {
            // refused
        }
        // success=true returns normally, so the test passes only if nothing is thrown here.
        client.submitStats("<stats/>");
    }
}
