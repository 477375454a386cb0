/*
 * Starts a player through PlayerRig and checks the local HTTP server its display manager owns. It
 * covers the status endpoint, library files, refusal of paths that climb out of the library,
 * restart by the heartbeat, and shutdown along with the activity. The third case adds a loopback
 * CMS stub and a one-region layout, so a webpage widget loads its page from that server, has
 * library requests intercepted, and is told through JavaScript when widget data arrives. Each test
 * builds its own rig, and tearDown stops it along with any CMS stub.
 */
package app.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import app.events.HeartBeatEvent;
import app.events.WidgetDataUpdateEvent;
import app.layout.DurationStore;
import app.layout.PlayerRig;
import app.media.WebViewMedia;
import de.greenrobot.event.EventBus;
import stubs.cms.CmsServer;
import uk.org.galrivio.xmds.Configuration;
import uk.org.galrivio.xmds.RequiredFile;

/**
 * The local web server the display manager runs, and the web widgets that load from it.
 */
@RunWith(RobolectricTestRunner.class)
public class WebServerTest
{
    /**
     * Assigned first in every test, because tearDown calls stop on it without a null check.
     */
    private PlayerRig rig;
    /**
     * Only the widget-data test starts a CMS stub, which is why tearDown checks this for null.
     */
    private CmsServer cms;

    @After
    public void tearDown()
    {
        this.rig.stop();
        if (this.cms != null)
        {
            this.cms.stop();
        }
    }

    /** Status and body of a GET on the local server; -1 when nothing answers. */
    private String[] get(String path)
    {
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + this.rig.port + path).openConnection();
            // A two-second read timeout keeps a server that accepts a connection but never replies
            // from hanging the polling loops in idleUntil.
            connection.setReadTimeout(2000);
            int code = connection.getResponseCode();
            // HttpURLConnection throws from getInputStream on error codes, so 400 and above, such
            // as the 403 refusals, are read from the error stream. That stream may be null, which
            // yields an empty body.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new String[] {code + "", in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8)};
        }
        catch (IOException e)
        {
            return new String[] {"-1", e.getMessage()};
        }
    }

    @Test
    public void servesStatusAndLibraryFilesLocallyAndRefusesPathsOutsideTheLibrary() throws Exception
    {
        this.rig = new PlayerRig("");
        this.rig.write("page.html", "<p>library page</p>");
        // Written through the same relative path the request below uses, so the 403 shows a
        // refusal and not simply a file that is not there.
        this.rig.write("../outside.txt", "secret");
        this.rig.start();

        assertEquals("localhost", this.rig.dm.webServer.getHostname());
        assertEquals("200", get("/status")[0]);
        assertEquals("{\"status\":\"ok\"}", get("/status")[1]);
        String[] page = get("/page.html");
        assertEquals("200", page[0]);
        assertEquals("<p>library page</p>", page[1]);
        // The encoded form is checked separately, because %2e%2e only becomes ".." after URL
        // decoding.
        assertEquals("403", get("/../outside.txt")[0]);
        assertEquals("403", get("/%2e%2e/outside.txt")[0]);
    }

    @Test
    public void heartbeatRestartsAServerThatStoppedAnsweringAndStoppingThePlayerStopsIt() throws Exception
    {
        this.rig = new PlayerRig("");
        this.rig.start();
        WebServer first = this.rig.dm.webServer;
        // Stopping the server directly, not through the player, leaves a player whose server no
        // longer answers; the -1 shows nothing replies on the port.
        first.stop();
        assertEquals("-1", get("/status")[0]);

        // The heartbeat's check finds no answer and builds a new WebServer, so the reference
        // compared below differs from the stopped one.
        EventBus.getDefault().post(new HeartBeatEvent());
        this.rig.idleUntil("the server to answer again", () -> "200".equals(get("/status")[0]));
        assertTrue(this.rig.dm.webServer != first);

        // Taking the activity through pause, stop and destroy must both clear dm.webServer and
        // close the port, and the poll checks both.
        this.rig.controller.pause().stop().destroy();
        this.rig.controller = null;
        this.rig.idleUntil("the server to stop", () -> this.rig.dm.webServer == null && "-1".equals(get("/status")[0]));
    }

    @Test
    public void webWidgetLoadsItsPageFromTheLocalServerAndIsToldOfNewWidgetData() throws Exception
    {
        // The CMS stub serves this temporary folder: settings.properties carries its server key
        // and data_11.json is the data for media 11.
        File content = Files.createTempDirectory("cms").toFile();
        Files.write(new File(content, "settings.properties").toPath(), "serverKey=k".getBytes());
        Files.write(new File(content, "data_11.json").toPath(), "{\"items\":[1]}".getBytes());
        // Port 0 lets the stub pick a free port, which is then read back with getListeningPort to
        // build the player's serverAddress.
        this.cms = new CmsServer(0, content);
        this.cms.start();
        this.rig = new PlayerRig("hardwareKey=h;serverAddress=http://127.0.0.1:" + this.cms.getListeningPort());
        this.rig.write("page.html", "<p>web widget</p>");
        this.rig.write("style.css", "p { color: red }");
        // Layout 10 has one full-size region holding a single webpage widget, id 11, whose uri is
        // the library file page.html.
        this.rig.layout(10, "<region id=\"1\" width=\"100\" height=\"100\" top=\"0\" left=\"0\">"
                + "<media id=\"11\" type=\"webpage\" duration=\"100\"><options><uri>page.html</uri></options></media></region>");
        this.rig.schedule(10, new int[] {10}, "");
        this.rig.start();
        this.rig.waitForLayout(10);

        WebView view = ((WebViewMedia) this.rig.region("1").getCurrentMedia()).webView;
        // The widget must be attached to a view and have loaded the page by its local-server URL,
        // not by a file path.
        assertNotNull(view.getParent());
        ShadowWebView shadow = shadowOf(view);
        assertEquals(Configuration.getLocalUrl() + "page.html", shadow.getLastLoadedUrl());
        assertEquals("<p>web widget</p>", get("/page.html")[1]);

        // The page's requests for library files are answered from the library
        WebResourceResponse css = shadow.getWebViewClient().shouldInterceptRequest(view, Configuration.getLocalUrl() + "style.css");
        assertEquals("p { color: red }", new String(css.getData().readAllBytes(), StandardCharsets.UTF_8));
        // A URL outside the local server gets null from shouldInterceptRequest, which leaves the
        // WebView to fetch it itself.
        assertNull(shadow.getWebViewClient().shouldInterceptRequest(view, "https://example.org/x.css"));

        // Widget data asked for is fetched with GetData, served locally and announced to the page
        RequiredFile data = new RequiredFile(this.rig.app);
        data.type = "widgetData";
        data.layoutKey = 11;
        data.saveAs = "11.json";
        // A widgetData entry with layoutKey 11, saved as 11.json, is recorded in DurationStore
        // before the update event names that file.
        DurationStore.getInstance(this.rig.app).add("11.json", data);
        WidgetDataUpdateEvent update = new WidgetDataUpdateEvent();
        update.fileName = "11.json";
        update.force = true;
        EventBus.getDefault().post(update);
        // The notification runs as evaluated JavaScript some time after the event, so the test
        // idles until the shadow's last script names widget 11.
        this.rig.idleUntil("the page to be told", () -> String.valueOf(shadow.getLastEvaluatedJavascript()).contains("notifyData(\"11\")"));
        // The body equals the stub's data_11.json, so the data fetched from the CMS was saved
        // under the library name 11.json.
        assertEquals("{\"items\":[1]}", get("/11.json")[1]);
    }
}
