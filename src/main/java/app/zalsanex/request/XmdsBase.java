/*
 * Talks to an XMDS SOAP server for a display client: subclasses supply the protocol version and
 * the version-specific calls, while each shared call here builds a SOAP envelope string and hands
 * it to callSoapMethod. That method posts the envelope, retries transport failures once, turns
 * SOAP faults and rate limiting into exceptions, and extracts the text of one result element.
 * Static helpers run before any instance exists: fetchXmdsVersion asks the server which version it
 * speaks, and on a TLS failure it may call syncClock to set the device clock from the server, then
 * try once more. Every request uses a client derived from AppState.httpClient with a 10-second
 * connect timeout. State is shared through static fields of AppState and Configuration and through
 * retryAt.
 */
package app.zalsanex.request;

import android.content.Context;
import android.os.Build;

import com.google.common.xml.XmlEscapers;

import java.io.StringReader;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;
import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONObject;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import storage.Storage;

import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.Configuration;
import uk.org.galrivio.xmds.Dispatcher;
import data.LogEntry;

public abstract class XmdsBase {
    /**
     * Set when the server answers 429 to the moment after which another call is allowed, e.g.
     * Retry-After "120" gives now plus 120 seconds. It is static, so one value is shared by every
     * instance, and nothing in this class reads it.
     */
    public static LocalDateTime retryAt;

    public final String serverUrl;
    /**
     * Sent in the serverKey element of every envelope built here and in subclasses.
     */
    public final String serverKey;

    public XmdsBase(String serverUrl , String serverKey) {
        this.serverUrl = serverUrl;
        this.serverKey = serverKey;
    }

    /**
     * Used both as the v parameter of every SOAP request URL and to decide whether envelopes carry
     * a version element, which they do only when this returns 3.
     */
    public abstract int getXmdsVersion();
    public abstract String getWeather() throws Exception;
    public abstract boolean notifyStatus(String status) throws Exception;
    public abstract byte[] getDependency(String fileType, String id, long chunkOffset, long chunkSize) throws Exception;
    public abstract byte[] getFile(String fileId, String fileType, long chunkOffset, long chunkSize) throws Exception;
    public abstract boolean reportFaults(String fault) throws Exception;

    public abstract String getData(int widgetId) throws Exception;

    public abstract String registerDisplay(String clientVersion, int clientCode, String macAddress, String xmrChannel, String xmrPubKey, String buildNumber) throws Exception;

    public abstract boolean submitScreenShot(byte[] screenShot) throws Exception;

    /**
     * Replaces the five XML special characters with entities so the text can sit inside an element
     * or attribute, e.g. a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. Null yields an empty string
     * rather than an exception.
     */
    public static String escapeXml(String text) {
        if (text == null) return "";
        StringBuilder sb = new StringBuilder(text.length());

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<'  : sb.append("&lt;");    break;
                case '>'  : sb.append("&gt;");    break;
                case '&'  : sb.append("&amp;");   break;
                case '\'' : sb.append("&apos;");  break;
                case '"'  : sb.append("&quot;");  break;
                default   : sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Builds a one-line JSON object from android.os.Build holding the manufacturer, brand, model,
     * release string and SDK level. Any failure while building it yields an empty string instead
     * of an exception.
     */
    public static String getDeviceInfo() {
        try {
            JSONObject deviceInfo = new JSONObject();
            deviceInfo.put("manufacturer", Build.MANUFACTURER);
            deviceInfo.put("brand", Build.BRAND);
            deviceInfo.put("model", Build.MODEL);
            deviceInfo.put("version", Build.VERSION.RELEASE);
            deviceInfo.put("sdk", Build.VERSION.SDK_INT);

            return deviceInfo.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Sets the device clock from the server's /clock reply, so it can be used when TLS fails
     * because the local time is off. Throws when the server cannot be reached, answers with a
     * non-success status or sends no body. Parsing the reply is left to AppState.setClock, which
     * is given a pattern with a numeric zone offset.
     */
    public static void syncClock(Context context) throws Exception {
        // construct a URL to the /clock path on the server
        // always over http://
        URL url = new URL(Configuration.serverAddress.replace("https://", "http://") + "/clock");

        // newBuilder keeps the base client's connection pool and settings and only changes the
        // connect timeout, to 10 seconds.
        OkHttpClient client = AppState.httpClient.newBuilder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .build();

        Request request = new Request.Builder()
            .url(url)
            .build();

        Response response = client.newCall(request).execute();
        // The response is closed before throwing so its connection is released.
        if (!response.isSuccessful()) {
            response.close();
            throw new Exception("Unable to connect to CMS. " + response);
        }

        if (response.body() == null)
            throw new Exception("Null clock body");

        String body = response.body().string();
        response.body().close();
        AppState.setClock(
            context,
            body,
            DateTimeFormat.forPattern(
                "yyyy-MM-dd'T'HH:mm:ssZ"
            )
        );
    }

    /**
     * Returns the XMDS version the server reports as a plain integer body and stores it through
     * AppState.setXmdsVersion. A return of 0 means the version could not be learned. Failures are
     * logged, not thrown, so callers must check for 0.
     */
    public static int fetchXmdsVersion(Context context, String xmdsAddress, boolean clockSynced) {
        // construct a URL to the xmds server
        try {
            URL url = new URL(xmdsAddress);

            OkHttpClient client = AppState.httpClient.newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .build();

            Request request = new Request.Builder()
                .url(url)
                .build();

            Response response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                response.close();
                throw new Exception("Unable to connect to XMDS. " + response);
            }

            // A body that is not a bare integer, such as an empty string or an HTML page, raises
            // NumberFormatException, which is handled below as version 3.
            int version = Integer.parseInt(response.body().string());
            response.body().close();
            AppState.setXmdsVersion(context, version);

            return version;
        } catch (NumberFormatException e) {
            AppState.setXmdsVersion(context, 3);
            return 3;
        } catch (SSLException e) {
            Dispatcher.report(new LogEntry(
                context,
                1,
                "XmdsBase",
                "E = " + e.getClass() + "/" + e.getMessage()
            ), true);

            // clockSynced stops the recursion: the retry passes true, so a second TLS failure
            // skips this block and ends in 0. When timeSyncFromCms is off, the clock is left
            // alone.
            if (!clockSynced && Configuration.timeSyncFromCms) {
                // try to fix the date time
                try {
                    syncClock(context);
                    return fetchXmdsVersion(context, xmdsAddress, true);
                } catch (Exception e2) {
                    Dispatcher.report(new LogEntry(context,
                        2,
                        "XmdsBase" ,
                        "Unable to set date, " +
                        "E = " + e2.getClass() + "/" + e2.getMessage()
                    ), true);
                    return 0;
                }
            }
        } catch (Exception e) {
            Dispatcher.report(new LogEntry(context, 2, "XmdsBase", "E = " + e.getClass() + "/" + e.getMessage()), true);
        }

        return 0;
    }

    /**
     * Posts a SOAP envelope and returns the text of the first element named resultTag in the
     * reply. Transport errors and unexpected statuses are retried once after 500 ms. A SOAP fault,
     * an unreadable or tag-less reply, and a 429 are thrown at once. E.g. method "schedule" on a
     * version 5 instance posts to serverUrl?v=5&method=schedule.
     */
    public final String callSoapMethod(String method, String body, String resultTag) throws Exception {
        LogManager.getLogger("XmdsBase").debug("call: method = %s", method);

        OkHttpClient client = AppState.httpClient.newBuilder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .build();

        // The request is built once and executed again unchanged on each attempt.
        Request request = new Request.Builder()
            .url(this.serverUrl + "?v=" + this.getXmdsVersion() + "&method=" + method)
            .post(RequestBody.create(body, MediaType.parse("application/xml")))
            .build();

        int retries = 0;

        while (true) {
            // try-with-resources closes each attempt's response even when an exception leaves the
            // block. The body is read in full before the status is checked so that fault and error
            // messages can include it.
            try (Response response = client.newCall(request).execute()) {
                int code = response.code();
                String responseBody = (response.body() != null) ? response.body().string() : "";

                if (!response.isSuccessful()) {
                    // A SOAP fault arrives as HTTP 500, and the text of its first faultstring
                    // element becomes the XmdsException message.
                    if (code == 500 && responseBody.contains("SOAP-ENV:Fault")) {
                        NodeList faultString = DocumentBuilderFactory.newInstance()
                            .newDocumentBuilder()
                            .parse(new InputSource(new StringReader(responseBody)))
                            .getElementsByTagName("faultstring");

                        if (faultString.getLength() > 0)
                            throw new XmdsException(faultString.item(0).getTextContent());

                        throw new XmdsException("Unknown Fault");
                    }

                    // A missing Retry-After header falls back to 300 seconds; the null check also
                    // covers the lookup returning null.
                    if (code == 429) {
                        // remember when the server allows the next call
                        String secondsStr = response.header("Retry-After", "300");
                        if (secondsStr == null)
                            secondsStr = "300";

                        retryAt = (new LocalDateTime()).plusSeconds(
                            Integer.parseInt(secondsStr)
                        );

                        // Storage is thrown as the rate-limit signal. Like XmdsException, it is
                        // rethrown below without a retry.
                        throw new Storage();
                    }

                    // Any other non-success status is thrown as a plain Exception, which the retry
                    // handler below treats as transient.
                    throw new Exception("Unable to connect to XMDS. Status Code: " + code + ", Body: " + responseBody);
                }

                // any failure to read the result is reported with the raw response body
                try {
                    NodeList result = DocumentBuilderFactory.newInstance()
                        .newDocumentBuilder()
                        .parse(new InputSource(new StringReader(responseBody)))
                        .getElementsByTagName(resultTag);

                    if (result.getLength() > 0)
                        return result.item(0).getTextContent();

                    // This is caught by the handler just below, so a reply lacking resultTag also
                    // surfaces with the raw body as its message.
                    throw new XmdsException("Invalid Response");
                } catch (Exception e) {
                    throw new XmdsException(responseBody);
                }
            } catch(XmdsException | Storage e) {
                throw e;
            } catch (Exception e) {
                // Counts attempts. The first failure sets retries to 1 and sleeps 500 ms before
                // the loop repeats. The second sets it to 2, increments AppState.failedConnections
                // and rethrows, so there are at most two attempts.
                if (++retries < 2) {
                    Thread.sleep(500);
                } else {
                    AppState.failedConnections++;
                    throw e;
                }
            }
        }
    }

    /**
     * Returns the text of the resource element for one media item in a region of a layout. As in
     * every envelope in this class, the version element is included only for version 3.
     */
    public final String getResource(String regionId, int layoutId, String mediaId) throws Exception {
        String body = "" +
            "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n" +
            "  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n" +
            "    <tns:GetResource>\n" +
            (this.getXmdsVersion() == 3 ? "      <version xsi:type=\"xsd:string\">" + this.getXmdsVersion() + "</version>\n" : "") +
            "      <serverKey xsi:type=\"xsd:string\">" + this.serverKey + "</serverKey>\n" +
            "      <hardwareKey xsi:type=\"xsd:string\">" + Configuration.hardwareKey + "</hardwareKey>\n" +
            "      <layoutId xsi:type=\"xsd:int\">" + layoutId + "</layoutId>\n" +
            "      <regionId xsi:type=\"xsd:string\">" + regionId + "</regionId>\n" +
            "      <mediaId xsi:type=\"xsd:string\">" + mediaId + "</mediaId>\n" +
            "    </tns:GetResource>\n" +
            "  </soap:Body>\n" +
            "</soap:Envelope>";

        return this.callSoapMethod("getResource", body, "resource");
    }

    /**
     * The inventory is escaped with Guava's content escaper so that its own XML markup travels as
     * text inside mediaInventory. Any reply other than true, compared ignoring case, becomes
     * XmdsException("success=false").
     */
    public final void sendMediaInventory(String inventory) throws Exception {
        String body = "" +
            "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n" +
            "  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n" +
            "    <tns:MediaInventory>\n" +
            (this.getXmdsVersion() == 3 ? "      <version xsi:type=\"xsd:string\">" + this.getXmdsVersion() + "</version>\n" : "") +
            "      <serverKey xsi:type=\"xsd:string\">" + this.serverKey + "</serverKey>\n" +
            "      <hardwareKey xsi:type=\"xsd:string\">" + Configuration.hardwareKey + "</hardwareKey>\n" +
            "      <mediaInventory xsi:type=\"xsd:string\">" + XmlEscapers.xmlContentEscaper().escape(inventory) + "</mediaInventory>\n" +
            "    </tns:MediaInventory>\n" +
            "  </soap:Body>\n" +
            "</soap:Envelope>";

        if (!this.callSoapMethod("mediaInventory", body, "success").equalsIgnoreCase("true")) throw new XmdsException("success=false");
    }

    /**
     * Returns the text of the RequiredFilesXml element as an unparsed string.
     */
    public final String getRequiredFiles() throws Exception {
        String body = "" +
            "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n" +
            "  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n" +
            "    <tns:RequiredFiles>\n" +
            (this.getXmdsVersion() == 3 ? "      <version xsi:type=\"xsd:string\">" + this.getXmdsVersion() + "</version>\n" : "") +
            "      <serverKey xsi:type=\"xsd:string\">" + this.serverKey + "</serverKey>\n" +
            "      <hardwareKey xsi:type=\"xsd:string\">" + Configuration.hardwareKey + "</hardwareKey>\n" +
            "    </tns:RequiredFiles>\n" +
            "  </soap:Body>\n" +
            "</soap:Envelope>";

        return this.callSoapMethod("requiredFiles", body, "RequiredFilesXml");
    }

    /**
     * Returns the text of the ScheduleXml element as a string; parsing it is left to the caller.
     */
    public final String getSchedule() throws Exception {
        String body = "" +
            "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n" +
            "  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n" +
            "    <tns:Schedule>\n" +
            (this.getXmdsVersion() == 3 ? "      <version xsi:type=\"xsd:string\">" + this.getXmdsVersion() + "</version>\n" : "") +
            "      <serverKey xsi:type=\"xsd:string\">" + this.serverKey + "</serverKey>\n" +
            "      <hardwareKey xsi:type=\"xsd:string\">" + Configuration.hardwareKey + "</hardwareKey>\n" +
            "    </tns:Schedule>\n" +
            "  </soap:Body>\n" +
            "</soap:Envelope>";

        return this.callSoapMethod("schedule", body, "ScheduleXml");
    }

    /**
     * Same escaping and success check as sendMediaInventory, with the log payload placed in
     * logXml.
     */
    public final void submitLog(String logString) throws Exception {
        String body = "" +
            "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n" +
            "  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n" +
            "    <tns:SubmitLog>\n" +
            (this.getXmdsVersion() == 3 ? "      <version xsi:type=\"xsd:string\">" + this.getXmdsVersion() + "</version>\n" : "") +
            "      <serverKey xsi:type=\"xsd:string\">" + this.serverKey + "</serverKey>\n" +
            "      <hardwareKey xsi:type=\"xsd:string\">" + Configuration.hardwareKey + "</hardwareKey>\n" +
            "      <logXml xsi:type=\"xsd:string\">" + XmlEscapers.xmlContentEscaper().escape(logString) + "</logXml>\n" +
            "    </tns:SubmitLog>\n" +
            "  </soap:Body>\n" +
            "</soap:Envelope>";

        if (!this.callSoapMethod("submitLog", body, "success").equalsIgnoreCase("true")) throw new XmdsException("success=false");
    }

    /**
     * Same escaping and success check as sendMediaInventory, with the stats payload placed in
     * statXml.
     */
    public final void submitStats(String statString) throws Exception {
        String body = "" +
            "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n" +
            "  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n" +
            "    <tns:SubmitStats>\n" +
            (this.getXmdsVersion() == 3 ? "      <version xsi:type=\"xsd:string\">" + this.getXmdsVersion() + "</version>\n" : "") +
            "      <serverKey xsi:type=\"xsd:string\">" + this.serverKey + "</serverKey>\n" +
            "      <hardwareKey xsi:type=\"xsd:string\">" + Configuration.hardwareKey + "</hardwareKey>\n" +
            "      <statXml xsi:type=\"xsd:string\">" + XmlEscapers.xmlContentEscaper().escape(statString) + "</statXml>\n" +
            "    </tns:SubmitStats>\n" +
            "  </soap:Body>\n" +
            "</soap:Envelope>";

        if (!this.callSoapMethod("submitStats", body, "success").equalsIgnoreCase("true")) throw new XmdsException("success=false");
    }
}
