package stubs.amino;

import fi.iki.elonen.NanoHTTPD;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import stubs.dsdevices.DsDevicesServer;

/**
 * Stand-in for the install API of Amino players' EELM service on {@code http://localhost:8090}
 * (the fixed address k6.AminoClient's install posts to), for tests and tries on this machine.
 * {@code POST /api/v2/system/application/install?option=[reinstall]} with the APK bytes answers
 * {@code {"result":"installed","reinstall":b,"size":n}} when the body is a zip holding
 * AndroidManifest.xml, else 400. Each install is kept in {@link #installs} (and printed). Binds
 * 127.0.0.1 only. Start: {@code AminoServer [PORT]} (default 8090).
 */
public class AminoServer extends NanoHTTPD
{
    public static final int PORT = 8090;

    /** "installed SIZE reinstall=B" or "refused", in arrival order. */
    public final List<String> installs = new CopyOnWriteArrayList<>();

    public AminoServer(int port)
    {
        super("127.0.0.1", port);
    }

    public static void main(String[] args) throws Exception
    {
        AminoServer server = new AminoServer(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        System.out.println("Amino install API stand-in on http://127.0.0.1:" + server.getListeningPort() + "/api/v2/system/application/install");
        Thread.currentThread().join();
    }

    @Override
    public Response serve(IHTTPSession session)
    {
        if (session.getMethod() != Method.POST || !session.getUri().equals("/api/v2/system/application/install"))
        {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
        }
        try
        {
            byte[] body = DsDevicesServer.readBody(session);
            if (!DsDevicesServer.isApk(body))
            {
                this.installs.add("refused");
                System.out.println("Amino: install refused, not an APK");
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "not an APK");
            }
            List<String> option = session.getParameters().get("option");
            boolean reinstall = option != null && option.get(0).equals("reinstall");
            this.installs.add("installed " + body.length + " reinstall=" + reinstall);
            System.out.println("Amino: installed " + body.length + " bytes, reinstall " + reinstall);
            return newFixedLengthResponse(Response.Status.OK, "application/json",
                    new JSONObject().put("result", "installed").put("reinstall", reinstall).put("size", body.length).toString());
        }
        catch (Exception e)
        {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, String.valueOf(e.getMessage()));
        }
    }
}
