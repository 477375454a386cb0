package stubs.adspace;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the ad exchange the player fills its ad slots from (setting
 * {@code adspaceExchangeUrl}), for tests and tries on this machine. {@code GET /?hardwareKey=...}
 * answers {@code {shareOfVoice, duration, ads:[{id, url, type, duration, md5}]}} built from the ad
 * files in its folder (images: png, jpg, jpeg, gif, webp; videos: mp4, webm, mkv), each ad's MD5
 * computed from its bytes; {@code GET /ads/NAME} serves the file. Share of voice (seconds an hour)
 * and slot duration (seconds) come from the start arguments. Without a hardwareKey it answers 400.
 * Binds 127.0.0.1 only. Start: {@code AdExchangeServer PORT FOLDER [SHARE_OF_VOICE] [DURATION]}.
 */
public class AdExchangeServer extends NanoHTTPD
{
    private static final List<String> IMAGES = Arrays.asList("png", "jpg", "jpeg", "gif", "webp");
    private static final List<String> VIDEOS = Arrays.asList("mp4", "webm", "mkv");

    public final File folder;
    public final int shareOfVoice;
    public final int duration;

    /** Hardware keys of the fills asked for, and the ad files served, in arrival order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final List<String> served = new CopyOnWriteArrayList<>();

    public AdExchangeServer(int port, File folder, int shareOfVoice, int duration)
    {
        super("127.0.0.1", port);
        this.folder = folder;
        this.shareOfVoice = shareOfVoice;
        this.duration = duration;
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length < 2)
        {
            System.err.println("usage: AdExchangeServer PORT FOLDER [SHARE_OF_VOICE] [DURATION]");
            System.exit(2);
        }
        AdExchangeServer server = new AdExchangeServer(Integer.parseInt(args[0]), new File(args[1]),
                args.length > 2 ? Integer.parseInt(args[2]) : 600, args.length > 3 ? Integer.parseInt(args[3]) : 10);
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        System.out.println("Ad exchange stand-in on http://127.0.0.1:" + server.getListeningPort()
                + "/ serving the ads in " + server.folder.getAbsolutePath());
        Thread.currentThread().join();
    }

    @Override
    public Response serve(IHTTPSession session)
    {
        try
        {
            String uri = session.getUri();
            if (uri.startsWith("/ads/"))
            {
                File file = new File(this.folder, uri.substring("/ads/".length()));
                if (!file.isFile() || !file.getParentFile().equals(this.folder) || typeOf(file) == null)
                {
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
                }
                this.served.add(file.getName());
                return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(file.getName()), new FileInputStream(file), file.length());
            }

            List<String> keys = session.getParameters().get("hardwareKey");
            if (keys == null || keys.get(0).isEmpty())
            {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "hardwareKey is required");
            }
            this.requests.add(keys.get(0));

            JSONArray ads = new JSONArray();
            File[] files = this.folder.listFiles();
            if (files != null)
            {
                Arrays.sort(files);
                for (File file : files)
                {
                    String type = typeOf(file);
                    if (type == null)
                    {
                        continue;
                    }
                    String name = file.getName();
                    ads.put(new JSONObject()
                            .put("id", name.substring(0, name.lastIndexOf('.')))
                            .put("url", "/ads/" + name)
                            .put("type", type)
                            .put("duration", this.duration)
                            .put("md5", md5(file)));
                }
            }

            JSONObject reply = new JSONObject()
                    .put("shareOfVoice", ads.length() == 0 ? 0 : this.shareOfVoice)
                    .put("duration", this.duration)
                    .put("ads", ads);
            return newFixedLengthResponse(Response.Status.OK, "application/json", reply.toString());
        }
        catch (Exception e)
        {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, String.valueOf(e.getMessage()));
        }
    }

    /** "image" or "video" by the file's extension, or null for a file that is not an ad. */
    private static String typeOf(File file)
    {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        if (!file.isFile() || dot <= 0)
        {
            return null;
        }
        String extension = name.substring(dot + 1).toLowerCase(Locale.ROOT);
        return IMAGES.contains(extension) ? "image" : VIDEOS.contains(extension) ? "video" : null;
    }

    private static String md5(File file) throws IOException
    {
        try
        {
            byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
            return String.format("%032x", new BigInteger(1, digest));
        }
        catch (java.security.NoSuchAlgorithmException e)
        {
            throw new IOException(e);
        }
    }
}
