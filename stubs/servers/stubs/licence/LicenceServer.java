package stubs.licence;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the licence server the player asks (setting {@code licenceServerAddress}), for tests
 * and tries on this machine. It answers {@code POST /licence/check}: a body that is not a JSON object
 * holding {@code licenceCode} gets 400; every other request is refused with
 * {@code {"licensed":false,"type":"none","trialDaysRemaining":0}}. It grants no licence and no trial.
 * The bodies it got are kept in {@link #received}. Binds 127.0.0.1 only. Start: {@code LicenceServer PORT}.
 */
public class LicenceServer extends NanoHTTPD
{
    /** Request bodies received on /licence/check, in arrival order. */
    public final List<String> received = new CopyOnWriteArrayList<>();

    public LicenceServer(int port)
    {
        super("127.0.0.1", port);
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length < 1)
        {
            System.err.println("usage: LicenceServer PORT");
            System.exit(2);
        }
        LicenceServer server = new LicenceServer(Integer.parseInt(args[0]));
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        System.out.println("Licence server stand-in on http://127.0.0.1:" + server.getListeningPort()
                + " (set licenceServerAddress to that address); it refuses every display");
        Thread.currentThread().join();
    }

    @Override
    public Response serve(IHTTPSession session)
    {
        if (!session.getUri().equals("/licence/check"))
        {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
        }
        if (session.getMethod() != Method.POST)
        {
            return newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED, MIME_PLAINTEXT, "POST only");
        }

        String body;
        try
        {
            body = new String(stubs.dsdevices.DsDevicesServer.readBody(session), StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, String.valueOf(e.getMessage()));
        }
        this.received.add(body);

        JsonObject request;
        try
        {
            JsonElement parsed = JsonParser.parseString(body);
            request = parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        }
        catch (RuntimeException e)
        {
            request = null;
        }
        if (request == null || !request.has("licenceCode") || !request.get("licenceCode").isJsonPrimitive())
        {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "Body must be JSON with licenceCode");
        }

        System.out.println("Licence check for code \"" + request.get("licenceCode").getAsString()
                + "\" (hardware key " + request.get("hardwareKey") + "): refused");
        JsonObject reply = new JsonObject();
        reply.addProperty("licensed", false);
        reply.addProperty("type", "none");
        reply.addProperty("trialDaysRemaining", 0);
        return newFixedLengthResponse(Response.Status.OK, "application/json", reply.toString());
    }
}
