package stubs.dsdevices;

import fi.iki.elonen.NanoHTTPD;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.json.JSONObject;

/**
 * Stand-in for the DSDevices local device API that DSDevices players offer on
 * {@code http://127.0.0.1:45000} (the fixed address in device.control.DsDevicesClient), for tests
 * and tries on this machine. {@code GET /serialNumber} answers the serial it was started with;
 * {@code GET /takeScreenshot} a JPEG of a generated picture of the configured size (a gradient
 * with a band that moves with each shot); {@code POST /cec {"command"}}, {@code GET /reboot} and
 * {@code POST /inputSource {"source"}} are recorded; {@code POST /installApk} answers 200 only when
 * the body is a zip holding AndroidManifest.xml, else 400. Every call is kept in
 * {@link #commands} (and printed). Binds 127.0.0.1 only.
 * Start: {@code DsDevicesServer [SERIAL] [WIDTHxHEIGHT] [PORT]} (defaults DSD-0001, 1920x1080, 45000).
 */
public class DsDevicesServer extends NanoHTTPD
{
    public static final int PORT = 45000;

    public final String serial;
    public final int width;
    public final int height;

    /** Each call as "METHOD /path detail", in arrival order. */
    public final List<String> commands = new CopyOnWriteArrayList<>();

    public DsDevicesServer(int port, String serial, int width, int height)
    {
        super("127.0.0.1", port);
        this.serial = serial;
        this.width = width;
        this.height = height;
    }

    public static void main(String[] args) throws Exception
    {
        String[] size = (args.length > 1 ? args[1] : "1920x1080").split("x");
        DsDevicesServer server = new DsDevicesServer(args.length > 2 ? Integer.parseInt(args[2]) : PORT,
                args.length > 0 ? args[0] : "DSD-0001", Integer.parseInt(size[0]), Integer.parseInt(size[1]));
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        System.out.println("DSDevices API stand-in on http://127.0.0.1:" + server.getListeningPort()
                + ", serial " + server.serial + ", screen " + server.width + "x" + server.height);
        Thread.currentThread().join();
    }

    @Override
    public Response serve(IHTTPSession session)
    {
        try
        {
            String call = session.getMethod() + " " + session.getUri();
            switch (call)
            {
                case "GET /serialNumber":
                    record(call);
                    return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, this.serial);

                case "GET /takeScreenshot":
                    record(call);
                    byte[] jpeg = screenshot(this.commands.size());
                    return newFixedLengthResponse(Response.Status.OK, "image/jpeg", new ByteArrayInputStream(jpeg), jpeg.length);

                case "GET /reboot":
                    record(call);
                    return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "rebooting");

                case "POST /cec":
                case "POST /inputSource":
                {
                    String key = call.equals("POST /cec") ? "command" : "source";
                    String value = new JSONObject(new String(readBody(session), "UTF-8")).optString(key, "");
                    if (value.isEmpty())
                    {
                        return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "missing " + key);
                    }
                    record(call + " " + value);
                    return newFixedLengthResponse(Response.Status.OK, "application/json", new JSONObject().put(key, value).toString());
                }

                case "POST /installApk":
                {
                    byte[] body = readBody(session);
                    if (!isApk(body))
                    {
                        record(call + " refused");
                        return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "not an APK");
                    }
                    record(call + " " + body.length);
                    return newFixedLengthResponse(Response.Status.OK, "application/json", new JSONObject().put("installed", body.length).toString());
                }

                default:
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
            }
        }
        catch (Exception e)
        {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, String.valueOf(e.getMessage()));
        }
    }

    private void record(String call)
    {
        this.commands.add(call);
        System.out.println("DSDevices: " + call);
    }

    /** A JPEG of a gradient of the configured size with a light band placed by the shot number. */
    private byte[] screenshot(int shot) throws IOException
    {
        BufferedImage image = new BufferedImage(this.width, this.height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < this.height; y++)
        {
            for (int x = 0; x < this.width; x++)
            {
                image.setRGB(x, y, ((x * 255 / this.width) << 16) | ((y * 255 / this.height) << 8) | 0x40);
            }
        }
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect((shot * this.width / 10) % this.width, 0, Math.max(1, this.width / 10), this.height);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** Whether the bytes are a zip holding AndroidManifest.xml, as every APK is. */
    public static boolean isApk(byte[] body)
    {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body)))
        {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry())
            {
                if (entry.getName().equals("AndroidManifest.xml"))
                {
                    return true;
                }
            }
        }
        catch (IOException e)
        {
            return false;
        }
        return false;
    }

    /** The request body as bytes, read to its Content-Length. */
    public static byte[] readBody(IHTTPSession session) throws IOException
    {
        Map<String, String> headers = new HashMap<>(session.getHeaders());
        int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
        byte[] body = new byte[length];
        InputStream in = session.getInputStream();
        int read = 0;
        while (read < length)
        {
            int n = in.read(body, read, length - read);
            if (n < 0)
            {
                break;
            }
            read += n;
        }
        return read == length ? body : java.util.Arrays.copyOf(body, read);
    }
}
