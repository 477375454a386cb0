package stubs.backup;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the configuration backup service the settings screen posts to (setting
 * {@code backupServiceUrl}), for tests and tries on this machine. It answers
 * {@code POST .../api/rdm/backup}: without the header {@code X-DSD-BCKP-PSK} it refuses with 401;
 * otherwise it keeps the body it got (in {@link #received} and as {@code backup-N.json} in its
 * folder) and answers 200. Binds 127.0.0.1 only. Start: {@code BackupServer PORT FOLDER}.
 */
public class BackupServer extends NanoHTTPD
{
    public static final String KEY_HEADER = "X-DSD-BCKP-PSK";

    public final File folder;

    /** Bodies received, in arrival order. */
    public final List<String> received = new CopyOnWriteArrayList<>();

    public BackupServer(int port, File folder)
    {
        super("127.0.0.1", port);
        this.folder = folder;
        this.folder.mkdirs();
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length < 2)
        {
            System.err.println("usage: BackupServer PORT FOLDER");
            System.exit(2);
        }
        BackupServer server = new BackupServer(Integer.parseInt(args[0]), new File(args[1]));
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        System.out.println("Backup service stand-in on http://127.0.0.1:" + server.getListeningPort()
                + "/api/rdm/backup, backups kept in " + server.folder.getAbsolutePath());
        Thread.currentThread().join();
    }

    @Override
    public Response serve(IHTTPSession session)
    {
        if (!session.getUri().endsWith("/api/rdm/backup"))
        {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
        }
        if (session.getMethod() != Method.POST)
        {
            return newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED, MIME_PLAINTEXT, "POST only");
        }
        // NanoHTTPD keeps header names in lower case.
        String key = session.getHeaders().get(KEY_HEADER.toLowerCase());
        if (key == null || key.isEmpty())
        {
            return newFixedLengthResponse(Response.Status.UNAUTHORIZED, MIME_PLAINTEXT, "Missing " + KEY_HEADER);
        }

        try
        {
            String body = new String(stubs.dsdevices.DsDevicesServer.readBody(session), StandardCharsets.UTF_8);
            this.received.add(body);
            File file = new File(this.folder, "backup-" + this.received.size() + ".json");
            Files.write(file.toPath(), body.getBytes(StandardCharsets.UTF_8));
            System.out.println("Backup stored in " + file.getAbsolutePath() + " (" + body.length() + " characters)");
            return newFixedLengthResponse(Response.Status.OK, "application/json", "{\"stored\":\"" + file.getName() + "\"}");
        }
        catch (IOException e)
        {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, String.valueOf(e.getMessage()));
        }
    }
}
