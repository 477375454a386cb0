/*
 * Serves files from the first library directory over NanoHTTPD, plus a fixed JSON status reply. A
 * request passes these checks in order: an empty or root path, the status path, no library
 * directory, any ".." segment, then a missing file. Each check ends with its own response before
 * any file is streamed.
 */
package app.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import fi.iki.elonen.NanoHTTPD;

import uk.org.galrivio.log.LogManager;

/**
 * The player's local web server: serves library files to the WebViews (widgets and data
 * connectors) and answers the health check /status.
 */
public class WebServer extends NanoHTTPD
{
    /** Directories files are served from; the first one is used. */
    public ArrayList<File> libraryPaths = new ArrayList<>();

    public WebServer(String host, int port)
    {
        super(host, port);
    }

    @Override
    public Response serve(IHTTPSession session)
    {
        String uri = session.getUri();
        // The root path serves nothing, not even an index.
        if (uri == null || uri.isEmpty() || uri.equals("/"))
        {
            return notFound(uri);
        }

        if (uri.equals("/status"))
        {
            return newFixedLengthResponse(Response.Status.OK, "application/json", "{\"status\":\"ok\"}");
        }

        if (this.libraryPaths == null || this.libraryPaths.isEmpty())
        {
            return notFound(uri);
        }

        // One leading slash is dropped so the name resolves under the library directory. For
        // example "/a/../b.js" has a ".." segment and gets 403, while "/a..b.js" passes.
        String name = uri.startsWith("/") ? uri.substring(1) : uri;
        for (String segment : name.split("/"))
        {
            if (segment.equals(".."))
            {
                LogManager.getLogger("XFA:WebServer").error("serve: refused %s", uri);
                return newFixedLengthResponse(Response.Status.FORBIDDEN, MIME_PLAINTEXT, "Forbidden");
            }
        }

        File file = new File(this.libraryPaths.get(0), name);
        // Directories and absent paths both get 404.
        if (!file.isFile())
        {
            return notFound(uri);
        }

        try
        {
            // The MIME type comes from the file name's extension, and the file length is sent
            // along with the stream.
            return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(file.getName()), new FileInputStream(file), file.length());
        }
        catch (IOException e)
        {
            LogManager.getLogger("XFA:WebServer").error("serve: %s, e = %s", uri, e.getMessage());
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "Error");
        }
    }

    private Response notFound(String uri)
    {
        LogManager.getLogger("XFA:WebServer").debug("serve: not found %s", uri);
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
    }
}
