/*
 * Chooses a device control through AppUtils.forHardware by setting the build's manufacturer and
 * model, then drives each kind. These are an HTTP device API served by a local stub, vendor
 * broadcast intents caught by a registered receiver, and an install API on a second local stub.
 * Results are checked against the stubs' recorded command lists, the broadcasts received, and
 * ScreenshotRequest events posted on the EventBus. Servers and bus subscribers go into closers so
 * tearDown shuts or unregisters them before preferences and Configuration are reset. The last case
 * feeds a socket reader a short stream and checks that it stops at end of stream.
 */
package device.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import app.device.AppUtils;
import app.events.ScreenshotRequest;
import app.runnables.ActionRunnable;
import de.greenrobot.event.EventBus;
import device.control2.VendorDeviceControl;
import hardware.Worker;
import k6.AminoClient;
import n1.SocketReader;
import stubs.amino.AminoServer;
import stubs.dsdevices.DsDevicesServer;
import uk.org.galrivio.xmds.Configuration;

/**
 * Device control: the DSDevices API, the vendor broadcasts and the Amino install API.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceControlTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * MockWebServers are shut down, NanoHTTPD stubs stopped, and any other object is treated as an
     * EventBus subscriber and unregistered.
     */
    private final List<Object> closers = new ArrayList<>();

    @After
    public void tearDown() throws Exception
    {
        for (Object closer : this.closers)
        {
            if (closer instanceof MockWebServer)
            {
                ((MockWebServer) closer).shutdown();
            }
            else if (closer instanceof fi.iki.elonen.NanoHTTPD)
            {
                ((fi.iki.elonen.NanoHTTPD) closer).stop();
            }
            else
            {
                EventBus.getDefault().unregister(closer);
            }
        }
        // Reloading from cleared preferences resets the static Configuration that the screenshot
        // test pointed at its mock CMS.
        PreferenceManager.getDefaultSharedPreferences(this.app).edit().clear().commit();
        Configuration.load(PreferenceManager.getDefaultSharedPreferences(this.app), this.app, true);
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
    {
        // Up to 200 rounds, each moving the looper's clock 100 ms and sleeping 25 ms, gives about
        // 20 s of looper time and 5 s of real time before the final assert.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** The device control the player picks on this hardware. */
    private Worker device(String manufacturer, String model)
    {
        // forHardware chooses the implementation from the Build manufacturer and model that
        // ShadowBuild sets here.
        ShadowBuild.setManufacturer(manufacturer);
        ShadowBuild.setModel(model);
        return AppUtils.forHardware(this.app);
    }

    @Test
    public void otherHardwareGetsThePlainDeviceAndDscs9ModelsTheirEthernetSerial()
    {
        // A phone gets the base Worker class, while the 9X model gets EthernetSerialProvider, not
        // the client the other model of that maker gets below.
        assertEquals(Worker.class, device("Google", "Pixel").getClass());
        assertEquals(EthernetSerialProvider.class, device("DSDevices", "DSCS9X").getClass());
    }

    /** A zip holding AndroidManifest.xml when it is an APK, else plain bytes. */
    private static File apk(boolean real) throws Exception
    {
        // A real file is a zip whose only entry is AndroidManifest.xml; the other kind is plain
        // text that the install paths must refuse.
        File file = File.createTempFile("player", ".apk");
        try (FileOutputStream out = new FileOutputStream(file))
        {
            if (!real)
            {
                out.write("not a zip".getBytes());
                // Returning inside the try still closes the stream before the caller reads the
                // file.
                return file;
            }
            try (ZipOutputStream zip = new ZipOutputStream(out))
            {
                zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
                zip.write(new byte[] {3, 0, 8, 0});
                zip.closeEntry();
            }
        }
        return file;
    }

    @Test
    public void eachDsDevicesCallReachesTheDeviceAndTheScreenshotReachesTheCms() throws Exception
    {
        // The device stub listens on its fixed port with a serial number and a 320 by 180 screen,
        // which its screenshot returns.
        DsDevicesServer device = new DsDevicesServer(DsDevicesServer.PORT, "DSD-4711", 320, 180);
        device.start();
        this.closers.add(device);
        List<String> screenshots = new ArrayList<>();
        MockWebServer cms = new MockWebServer();
        // For each SubmitScreenShot body, the CMS dispatcher keeps the screenShot element's text,
        // and it answers every call with success true.
        cms.setDispatcher(new Dispatcher()
        {
            @Override
            public okhttp3.mockwebserver.MockResponse dispatch(RecordedRequest request)
            {
                String body = request.getBody().readUtf8();
                if (body.contains("<tns:SubmitScreenShot>"))
                {
                    // (?s) lets .* cross line breaks, so the whole body reduces to the group
                    // between the screenShot tags, the base64 image.
                    screenshots.add(body.replaceAll("(?s).*<screenShot[^>]*>(.*)</screenShot>.*", "$1"));
                }
                return new okhttp3.mockwebserver.MockResponse().setBody("<r><success>true</success></r>");
            }
        });
        cms.start();
        this.closers.add(cms);
        // serverAddress is the mock server's URL with its trailing slash removed.
        PreferenceManager.getDefaultSharedPreferences(this.app).edit().clear()
                .putString("serverAddress", cms.url("/").toString().replaceAll("/$", "")).putString("serverKey", "k")
                .putString("hardwareKey", "h").putString("screenShotSize", "0").commit();
        Configuration.load(PreferenceManager.getDefaultSharedPreferences(this.app), this.app, true);
        Configuration.serverChanged = false;

        DsDevicesClient client = (DsDevicesClient) device("DSDevices", "DSCS8");
        // getSerialNumber runs on an executor with a 10-second limit, not on the test thread.
        assertEquals("DSD-4711", Executors.newSingleThreadExecutor().submit(client::getSerialNumber).get(10, TimeUnit.SECONDS));
        assertTrue(client.takeScreenshot());
        waitFor("the screenshot at the CMS", () -> screenshots.size() == 1);
        // The shot travels from the device to the CMS as base64; decoded, it must be an image of
        // the stub's size, 320 by 180.
        byte[] jpeg = Base64.decode(screenshots.get(0), Base64.DEFAULT);
        Bitmap shot = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(320, shot.getWidth());
        assertEquals(180, shot.getHeight());

        // Screen on and screen off each add two commands, so the count goes from 2 to 4 to 6, then
        // rises by one for each later call.
        client.screenOn();
        waitFor("screen on", () -> device.commands.size() == 4);
        client.screenOff();
        waitFor("screen off", () -> device.commands.size() == 6);
        client.setScreenInputSource("HDMI2");
        waitFor("input source", () -> device.commands.size() == 7);
        File good = apk(true);
        client.installApk(good, false);
        waitFor("install", () -> device.commands.size() == 8);
        // The non-zip file is still sent, and the stub records it as refused.
        client.installApk(apk(false), false);
        waitFor("refused install", () -> device.commands.size() == 9);
        client.reboot();
        waitFor("reboot", () -> device.commands.size() == 10);
        // The list fixes the order and each call's method, path and payload; the good install is
        // identified by its byte length.
        assertEquals(Arrays.asList("GET /serialNumber", "GET /takeScreenshot",
                "POST /cec 40:04", "POST /cec F0:04", "POST /cec 40:36", "POST /cec F0:36",
                "POST /inputSource HDMI2", "POST /installApk " + good.length(), "POST /installApk refused", "GET /reboot"),
                new ArrayList<>(device.commands));
    }

    @Test
    public void aminoInstallsReachTheInstallApi() throws Exception
    {
        AminoServer amino = new AminoServer(AminoServer.PORT);
        amino.start();
        this.closers.add(amino);

        AminoClient client = (AminoClient) device("Amino", "H200");
        File good = apk(true);
        // The reinstall flag given to installApk shows in the stub's record, and the non-zip file
        // is recorded as refused.
        client.installApk(good, true);
        client.installApk(apk(false), false);
        waitFor("both installs", () -> amino.installs.size() == 2);
        assertEquals(Arrays.asList("installed " + good.length() + " reinstall=true", "refused"), new ArrayList<>(amino.installs));
    }

    /** Records what the program asks the player's own screen for. */
    public static class Screenshots
    {
        /**
         * The path of each ScreenshotRequest, in the order they arrive.
         */
        public final List<String> paths = new ArrayList<>();

        public void onEvent(ScreenshotRequest event)
        {
            this.paths.add(event.path);
        }
    }

    @Test
    public void vendorCommandsSendTheirBroadcasts() throws Exception
    {
        List<String> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Command broadcasts carry a command extra and screenshot ones a filePath; each is
                // recorded as its action plus that detail, or the action alone when neither is
                // there.
                String detail = intent.hasExtra("command") ? intent.getStringExtra("command") : intent.getStringExtra("filePath");
                received.add(intent.getAction() + (detail == null ? "" : " " + detail));
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"com.vestel.testtoollan.BROADCAST_COMMAND", "php.intent.action.TAKE_SCREENSHOT",
                "php.intent.action.REBOOT", "com.sony.dtv.b2b.intent.action.REBOOT"})
        {
            filter.addAction(action);
        }
        this.app.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        Screenshots screenshots = new Screenshots();
        EventBus.getDefault().register(screenshots);
        this.closers.add(screenshots);

        // Each model gets its vendor's class; nothing is received until the main looper idles
        // below, because broadcasts are delivered there.
        VendorDeviceControl philips = (VendorDeviceControl) device("Philips", "10BDL4551T");
        assertTrue(philips.takeScreenshot());
        philips.reboot();
        device("Sony", "FW-55BZ35J").reboot();
        Worker vestel = device("Vestel", "UHD");
        vestel.reboot();
        vestel.screenOff();
        vestel.setMute(true);
        vestel.installApk(new File("/data/update.apk"), true);
        shadowOf(Looper.getMainLooper()).idle();
        // The broadcasts arrive in call order, and the screenshot broadcast names the file path
        // the player expects the screen to write.
        assertEquals(Arrays.asList("php.intent.action.TAKE_SCREENSHOT /sdcard/Pictures/screen.jpg", "php.intent.action.REBOOT",
                "com.sony.dtv.b2b.intent.action.REBOOT", "com.vestel.testtoollan.BROADCAST_COMMAND RST",
                "com.vestel.testtoollan.BROADCAST_COMMAND TON", "com.vestel.testtoollan.BROADCAST_COMMAND SETMUTE true",
                "com.vestel.testtoollan.BROADCAST_COMMAND UPGRADEAPK /data/update.apk"), received);

        // The Philips screen writes the shot, which the player then sends
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // After ten seconds of looper time, exactly one ScreenshotRequest has been posted, for the
        // path named in the screenshot broadcast.
        assertEquals(Arrays.asList("/sdcard/Pictures/screen.jpg"), screenshots.paths);
        this.app.unregisterReceiver(receiver);
    }

    @Test
    public void aVestelScreenWritesItsShotAfterTheCommandAndThePlayerSendsIt() throws Exception
    {
        BroadcastReceiver screen = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                try
                {
                    // Acts as the screen: it takes the path after the "SCREENSHOT " prefix of the
                    // command and creates an empty file there.
                    new File(intent.getStringExtra("command").substring("SCREENSHOT ".length())).createNewFile();
                }
                catch (Exception e)
                {
                    throw new RuntimeException(e);
                }
            }
        };
        this.app.registerReceiver(screen, new IntentFilter("com.vestel.testtoollan.BROADCAST_COMMAND"), Context.RECEIVER_EXPORTED);
        Screenshots screenshots = new Screenshots();
        EventBus.getDefault().register(screenshots);
        this.closers.add(screenshots);

        assertTrue(device("Vestel", "UHD").takeScreenshot());
        // Two seconds of looper time let the player find the file and post exactly one
        // ScreenshotRequest.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, screenshots.paths.size());
        this.app.unregisterReceiver(screen);
    }

    @Test
    public void thePacketReaderEndsWhenTheDisplayClosesItsSide() throws Exception
    {
        try (ServerSocket display = new ServerSocket(0); Socket socket = new Socket("127.0.0.1", display.getLocalPort());
                Socket peer = display.accept())
        {
            // The display side writes three bytes and then shuts its output, so the reader meets
            // end of stream after them.
            peer.getOutputStream().write(new byte[] {3, 7, 9});
            peer.shutdownOutput();
            SocketReader reader = new SocketReader();
            reader.socket = socket;
            // The reader runs on its own thread, and the 5-second join fails the test if reading
            // never ends.
            Thread thread = new Thread(new ActionRunnable(reader, 12));
            thread.start();
            thread.join(5000);
            assertFalse("still reading after the end of the stream", thread.isAlive());
            // decoded must hold the bytes after the first one, 7 and 9.
            assertArrayEquals(new byte[] {7, 9}, (byte[]) reader.decoded);
        }
    }
}
