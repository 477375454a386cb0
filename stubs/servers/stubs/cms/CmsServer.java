/*
 * Answers each HTTP request from the content folder as it stands at that moment, with no cache.
 * Settings, the schedule and the file list are read again on every call, so a RegisterDisplay's
 * scheduleHash and requiredFilesHash match what the Schedule and RequiredFiles calls right after
 * it return. serve handles /clock, the GET version probe and the one-shot retry-after throttle,
 * then passes the body to soap. soap parses the envelope, checks serverKey, and dispatches on the
 * call's local name to builders that wrap their text with result, or to store for submissions. The
 * only shared in-memory state is the sequence counter, which starts at the number of entries
 * already in received/, so file numbering carries on after a restart. Any exception is answered as
 * a Server SOAP fault with HTTP 500.
 */
package stubs.cms;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Stand-in for the CMS's XMDS web service (SOAP over HTTP), for tests and tries on this machine.
 * It serves a content folder and computes every answer from the files in it:
 * <ul>
 * <li>{@code settings.properties}: {@code serverKey} is the key displays must send (a wrong one gets
 * a SOAP fault); every other line is a display setting sent with RegisterDisplay.</li>
 * <li>{@code schedule.xml}: the schedule (Schedule); its MD5 is the scheduleHash.</li>
 * <li>{@code N.xlf} layouts (type layout, id N), other files media (id = the number a name like
 * {@code 7.png} starts with, else one computed from the name), {@code dependencies/*} (GetDependency),
 * {@code resource_L_R_M.html} (GetResource, saved as {@code M.htm}), {@code data_W.json} (GetData,
 * saved as {@code W.json}): listed by RequiredFiles with size and MD5; the list's MD5 is the
 * requiredFilesHash. {@code weather.json} answers GetWeather.</li>
 * <li>{@code retry-after} (seconds): the next SOAP call is answered HTTP 429 with Retry-After, and
 * the file is removed.</li>
 * </ul>
 * What the display submits (RegisterDisplay, NotifyStatus, SubmitLog, SubmitStats, SubmitScreenShot,
 * MediaInventory, ReportFaults) is stored decoded under {@code received/}, numbered in arrival order.
 * Binds 127.0.0.1 only. Start: {@code CmsServer PORT CONTENT_FOLDER}.
 */
public class CmsServer extends NanoHTTPD
{
    private static final String[] OWN_FILES = {"settings.properties", "schedule.xml", "retry-after", "weather.json"};

    public final File content;
    public final File received;
    private final AtomicInteger sequence;

    public CmsServer(int port, File content)
    {
        super("127.0.0.1", port);
        this.content = content;
        this.received = new File(content, "received");
        this.received.mkdirs();
        String[] old = this.received.list();
        this.sequence = new AtomicInteger(old == null ? 0 : old.length);
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length < 2)
        {
            System.err.println("usage: CmsServer PORT CONTENT_FOLDER");
            System.exit(2);
        }
        CmsServer server = new CmsServer(Integer.parseInt(args[0]), new File(args[1]));
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        System.out.println("CMS stand-in on http://127.0.0.1:" + server.getListeningPort()
                + " serving " + server.content.getAbsolutePath() + ", received files in " + server.received.getAbsolutePath());
        // The XMR publisher runs beside it when the display settings hand out a loopback XMR address.
        java.util.Properties settings = new java.util.Properties();
        try (java.io.FileInputStream in = new java.io.FileInputStream(new File(server.content, "settings.properties")))
        {
            settings.load(in);
        }
        String xmr = settings.getProperty("xmrNetworkAddress", "");
        if (xmr.startsWith("tcp://127.0.0.1:"))
        {
            new stubs.xmr.XmrPublisher(Integer.parseInt(xmr.substring(xmr.lastIndexOf(':') + 1)), server.content, "");
            System.out.println("XMR publisher on " + xmr);
        }
        Thread.currentThread().join();
    }

    @Override
    public Response serve(IHTTPSession session)
    {
        try
        {
            String uri = session.getUri();
            if (session.getMethod() == Method.GET && uri.equals("/clock"))
            {
                return text(Response.Status.OK, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ").format(ZonedDateTime.now()));
            }
            if (!uri.equals("/xmds.php"))
            {
                return text(Response.Status.NOT_FOUND, "Not found");
            }
            if (session.getMethod() == Method.GET)
            {
                // The version probe (?what)
                return text(Response.Status.OK, "7");
            }
            File retry = new File(this.content, "retry-after");
            if (retry.isFile())
            {
                String seconds = read(retry).trim();
                retry.delete();
                Response response = text(Response.Status.TOO_MANY_REQUESTS, "Too many requests");
                response.addHeader("Retry-After", seconds);
                return response;
            }
            return soap(body(session));
        }
        catch (Exception e)
        {
            return fault("Server", String.valueOf(e.getMessage()));
        }
    }

    private Response soap(String request) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(false);
        Element envelope = factory.newDocumentBuilder().parse(new InputSource(new StringReader(request))).getDocumentElement();
        Element call = firstElement(firstElement(envelope, "Body"), null);
        String op = localName(call);
        Map<String, String> params = new HashMap<>();
        for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element)
            {
                params.put(localName((Element) n), n.getTextContent());
            }
        }

        Properties settings = settings();
        if (!settings.getProperty("serverKey", "").equals(params.get("serverKey")))
        {
            return fault("Sender", "Server Key is not valid");
        }

        switch (op)
        {
            case "RegisterDisplay":
                store(op, "properties", describe(params).getBytes(StandardCharsets.UTF_8));
                return result(op, "ActivationMessage", activation(settings));
            case "Schedule":
                return result(op, "ScheduleXml", schedule());
            case "RequiredFiles":
                return result(op, "RequiredFilesXml", requiredFiles());
            case "GetFile":
            case "GetDependency":
                return result(op, "file", chunk(op, params));
            case "GetResource":
                return result(op, "resource", read(need(new File(this.content, "resource_" + params.get("layoutId") + "_" + params.get("regionId") + "_" + params.get("mediaId") + ".html"))));
            case "GetData":
                return result(op, "data", read(need(new File(this.content, "data_" + params.get("widgetId") + ".json"))));
            case "GetWeather":
                File weather = new File(this.content, "weather.json");
                return result(op, "data", weather.isFile() ? read(weather) : "{}");
            case "NotifyStatus":
                return submitted(op, "json", params.get("status").getBytes(StandardCharsets.UTF_8));
            case "SubmitLog":
                return submitted(op, "xml", params.get("logXml").getBytes(StandardCharsets.UTF_8));
            case "SubmitStats":
                return submitted(op, "xml", params.get("statXml").getBytes(StandardCharsets.UTF_8));
            case "MediaInventory":
                return submitted(op, "xml", params.get("mediaInventory").getBytes(StandardCharsets.UTF_8));
            case "ReportFaults":
                return submitted(op, "json", params.get("fault").getBytes(StandardCharsets.UTF_8));
            case "SubmitScreenShot":
                byte[] image = Base64.getMimeDecoder().decode(params.get("screenShot"));
                return submitted(op, (image.length > 1 && image[0] == (byte) 0x89 && image[1] == 'P') ? "png" : "jpg", image);
            default:
                return fault("Sender", "Unknown method " + op);
        }
    }

    /**
     * The display element: code READY, each display setting as a child, then the two checksums.
     */
    private String activation(Properties settings) throws Exception
    {
        StringBuilder sb = new StringBuilder("<display code=\"READY\" message=\"Display is active and ready to start.\">");
        for (Map.Entry<String, String> setting : new TreeMap<>(toMap(settings)).entrySet())
        {
            if (!setting.getKey().equals("serverKey"))
            {
                // commands holds the command elements themselves (<CODE><commandString>…</commandString></CODE>)
                String value = setting.getKey().equals("commands") ? setting.getValue() : escape(setting.getValue());
                sb.append('<').append(setting.getKey()).append('>').append(value).append("</").append(setting.getKey()).append('>');
            }
        }
        sb.append("<scheduleHash>").append(md5(schedule().getBytes(StandardCharsets.UTF_8))).append("</scheduleHash>");
        sb.append("<requiredFilesHash>").append(md5(requiredFiles().getBytes(StandardCharsets.UTF_8))).append("</requiredFilesHash>");
        return sb.append("</display>").toString();
    }

    /**
     * schedule.xml with its line ends as an XML parser reports them, so the display's MD5 of the
     * text it receives equals the scheduleHash.
     */
    private String schedule() throws IOException
    {
        File file = new File(this.content, "schedule.xml");
        return file.isFile() ? read(file).replace("\r\n", "\n").replace('\r', '\n') : "<schedule/>";
    }

    /**
     * The required-files list built from the content folder, in name order.
     * A layout's entry carries the code of its file's root element.
     */
    public String requiredFiles() throws Exception
    {
        StringBuilder sb = new StringBuilder("<files>");
        for (File file : list(this.content))
        {
            String name = file.getName();
            String attributes = "size=\"" + file.length() + "\" md5=\"" + md5(Files.readAllBytes(file.toPath())) + "\"";
            if (name.endsWith(".xlf"))
            {
                sb.append("<file type=\"layout\" id=\"").append(numberOf(name)).append("\" ").append(attributes)
                    .append(" code=\"").append(escape(layoutCode(file))).append("\"")
                    .append(" path=\"").append(escape(name)).append("\" saveAs=\"").append(escape(name)).append("\"/>");
            }
            else if (name.matches("resource_\\d+_[^_]+_[^_]+\\.html"))
            {
                String[] parts = name.substring(9, name.length() - 5).split("_");
                sb.append("<file type=\"resource\" id=\"").append(escape(parts[2])).append("\" layoutId=\"").append(parts[0])
                    .append("\" regionId=\"").append(escape(parts[1])).append("\" mediaId=\"").append(escape(parts[2]))
                    .append("\" ").append(attributes).append(" saveAs=\"").append(escape(parts[2])).append(".htm\"/>");
            }
            else if (name.matches("data_\\d+\\.json"))
            {
                String widget = name.substring(5, name.length() - 5);
                // Widget data changes on the CMS between collects, so it is always fetched again
                sb.append("<file type=\"widgetData\" id=\"").append(widget).append("\" layoutKey=\"").append(widget)
                    .append("\" forceRefresh=\"1\" ").append(attributes).append(" saveAs=\"").append(widget).append(".json\"/>");
            }
            else
            {
                sb.append("<file type=\"media\" id=\"").append(mediaId(name)).append("\" ").append(attributes)
                    .append(" path=\"").append(escape(name)).append("\" saveAs=\"").append(escape(name)).append("\"/>");
            }
        }
        for (File file : list(new File(this.content, "dependencies")))
        {
            String name = file.getName();
            sb.append("<file type=\"dependency\" id=\"").append(escape(name)).append("\" dependencyType=\"asset\" size=\"")
                .append(file.length()).append("\" md5=\"").append(md5(Files.readAllBytes(file.toPath())))
                .append("\" path=\"").append(escape(name)).append("\" saveAs=\"").append(escape(name)).append("\"/>");
        }
        return sb.append("</files>").toString();
    }

    /**
     * Base64 of the bytes [chunkOffset, chunkOffset + chunkSize) of the file asked for.
     */
    private String chunk(String op, Map<String, String> params) throws Exception
    {
        File file = null;
        if (op.equals("GetDependency"))
        {
            file = new File(new File(this.content, "dependencies"), new File(params.get("id")).getName());
        }
        else
        {
            String wanted = params.containsKey("fileId") ? params.get("fileId") : params.get("filePath");
            boolean layout = "layout".equals(params.get("fileType"));
            for (File candidate : list(this.content))
            {
                String name = candidate.getName();
                if (wanted == null || name.endsWith(".xlf") != layout)
                {
                    continue;
                }
                String id = layout ? String.valueOf(numberOf(name)) : String.valueOf(mediaId(name));
                if (wanted.trim().equals(id) || wanted.trim().equals(name))
                {
                    file = candidate;
                }
            }
        }
        byte[] bytes = Files.readAllBytes(need(file).toPath());
        long offset = Long.parseLong(params.get("chunkOffset").trim());
        String sizeText = params.containsKey("chunkSize") ? params.get("chunkSize") : params.get("chuckSize");
        long end = Math.min(bytes.length, offset + Long.parseLong(sizeText.trim()));
        if (offset < 0 || offset >= end)
        {
            throw new IOException("Chunk out of range");
        }
        return Base64.getEncoder().encodeToString(Arrays.copyOfRange(bytes, (int) offset, (int) end));
    }

    /**
     * Plain files of a folder that the CMS serves as required files, by name.
     */
    private static File[] list(File folder)
    {
        File[] files = folder.listFiles(f -> f.isFile() && !Arrays.asList(OWN_FILES).contains(f.getName()) && !f.getName().startsWith("."));
        if (files == null)
        {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    /**
     * The layout's code (actions name layouts by it): the layout file's root code attribute, or "".
     */
    private static String layoutCode(File file)
    {
        try
        {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement().getAttribute("code");
        }
        catch (Exception e)
        {
            return "";
        }
    }

    private static int numberOf(String name)
    {
        return Integer.parseInt(name.substring(0, name.indexOf('.')));
    }

    /**
     * Media id: the number a name such as 7.png starts with, otherwise computed from the name.
     */
    private static long mediaId(String name)
    {
        String stem = name.contains(".") ? name.substring(0, name.indexOf('.')) : name;
        if (stem.matches("\\d{1,9}"))
        {
            return Long.parseLong(stem);
        }
        CRC32 crc = new CRC32();
        crc.update(name.getBytes(StandardCharsets.UTF_8));
        return 100000 + crc.getValue() % 900000;
    }

    private Response submitted(String op, String extension, byte[] payload) throws IOException
    {
        store(op, extension, payload);
        return result(op, "success", "true");
    }

    private void store(String op, String extension, byte[] payload) throws IOException
    {
        this.received.mkdirs();
        File file = new File(this.received, String.format("%04d-%s.%s", this.sequence.incrementAndGet(), op, extension));
        Files.write(file.toPath(), payload);
    }

    private static String describe(Map<String, String> params)
    {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> param : new TreeMap<>(params).entrySet())
        {
            if (!param.getKey().equals("serverKey"))
            {
                sb.append(param.getKey()).append('=').append(param.getValue()).append('\n');
            }
        }
        return sb.toString();
    }

    private Properties settings() throws IOException
    {
        Properties settings = new Properties();
        File file = new File(this.content, "settings.properties");
        if (file.isFile())
        {
            try (InputStream in = new FileInputStream(file))
            {
                settings.load(in);
            }
        }
        return settings;
    }

    private static Map<String, String> toMap(Properties properties)
    {
        Map<String, String> map = new HashMap<>();
        for (String name : properties.stringPropertyNames())
        {
            map.put(name, properties.getProperty(name).trim());
        }
        return map;
    }

    private static Response result(String op, String tag, String value)
    {
        return xml(Response.Status.OK, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns1=\"urn:xmds\">"
            + "<SOAP-ENV:Body><ns1:" + op + "Response><" + tag + ">" + escape(value) + "</" + tag + "></ns1:" + op + "Response>"
            + "</SOAP-ENV:Body></SOAP-ENV:Envelope>");
    }

    private static Response fault(String code, String message)
    {
        return xml(Response.Status.INTERNAL_ERROR, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body><SOAP-ENV:Fault>"
            + "<faultcode>SOAP-ENV:" + code + "</faultcode><faultstring>" + escape(message) + "</faultstring>"
            + "</SOAP-ENV:Fault></SOAP-ENV:Body></SOAP-ENV:Envelope>");
    }

    private static Response xml(Response.Status status, String body)
    {
        return newFixedLengthResponse(status, "text/xml; charset=utf-8", body);
    }

    private static Response text(Response.Status status, String body)
    {
        return newFixedLengthResponse(status, "text/plain; charset=utf-8", body);
    }

    private static String body(IHTTPSession session) throws IOException
    {
        return new String(stubs.dsdevices.DsDevicesServer.readBody(session), StandardCharsets.UTF_8);
    }

    private static Element firstElement(Element parent, String localName) throws IOException
    {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element && (localName == null || localName((Element) n).equals(localName)))
            {
                return (Element) n;
            }
        }
        throw new IOException("No " + (localName == null ? "call" : localName) + " element");
    }

    private static String localName(Element element)
    {
        String name = element.getTagName();
        return name.substring(name.indexOf(':') + 1);
    }

    private static File need(File file) throws IOException
    {
        if (file == null || !file.isFile())
        {
            throw new IOException("File not found");
        }
        return file;
    }

    private static String read(File file) throws IOException
    {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static String md5(byte[] bytes) throws Exception
    {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes))
        {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static String escape(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
