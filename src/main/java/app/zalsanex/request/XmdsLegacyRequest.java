/*
 * Builds SOAP 1.1 envelopes for protocol 3 or 4 by joining strings, and sends each one through
 * callSoapMethod from XmdsBase. The version field picks the protocol. getFile and registerDisplay
 * work in both protocols with different bodies. notifyStatus and submitScreenShot work only in
 * protocol 4. getData, getDependency, getWeather and reportFaults throw an Exception in both.
 * Calls keep no state between them: each body reads version, serverKey and static Configuration
 * values at call time.
 */
package app.zalsanex.request;

import android.util.Base64;

import com.google.common.xml.XmlEscapers;

import uk.org.galrivio.xmds.Configuration;

/*
  Impl for v3 and v4
*/
public class XmdsLegacyRequest extends XmdsBase {
    /**
     * Selects the protocol: 0 means protocol 4, and every other value means protocol 3, including
     * 3 and 4 themselves. Example: version 0 makes getXmdsVersion() return 4, but version 4 makes
     * it return 3.
     */
    public final int version;

    /**
     * serviceUrl and serverKey go to XmdsBase. version is kept here and read on every call, and it
     * cannot change later because the field is final.
     */
    public XmdsLegacyRequest(String serviceUrl, int version, String serverKey) {
        super(serviceUrl, serverKey);
        this.version = version;
    }

    /**
     * Both branches throw, so callers on either protocol must expect an Exception. The protocol 4
     * message takes its number from getXmdsVersion(), while the other branch uses fixed text.
     */
    @Override
    public String getData(int widgetId) throws Exception {
        switch (version) {
            case 0:
                throw new Exception("Not available in v" + getXmdsVersion());
            default:
                throw new Exception("Not available in v3");
        }
    }

    @Override
    public byte[] getDependency(String type, String id, long chunkOffset, long chunkSize) throws Exception {
        // Unavailable in both protocols, as with getData.
        switch (version) {
            case 0:
                throw new Exception("Not available in v" + getXmdsVersion());
            default:
                throw new Exception("Not available in v3");
        }
    }

    /**
     * The same fileId argument means different things in the two protocols. In protocol 4 it goes
     * into an xsd:int fileId element, so it must hold an integer id. In protocol 3 it goes into a
     * filePath string element. Both bodies send fileType and the two chunk values. Both take the
     * text callSoapMethod returns for file and Base64-decode it, so a malformed reply makes
     * Base64.decode throw IllegalArgumentException.
     */
    @Override
    public final byte[] getFile(String fileId, String fileType, long chunkOffset, long chunkSize) throws Exception {
        switch (version) {
            case 0:
                // The version element is filled from getXmdsVersion(), which gives 4 on this
                // branch.
                return Base64.decode(callSoapMethod("getFile", "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n    <tns:GetFile>\n      <version xsi:type=\"xsd:string\">" + getXmdsVersion() + "</version>\n      <serverKey xsi:type=\"xsd:string\">" + serverKey + "</serverKey>\n      <hardwareKey xsi:type=\"xsd:string\">" + Configuration.hardwareKey + "</hardwareKey>\n      <fileId xsi:type=\"xsd:int\">" + fileId + "</fileId>\n      <fileType xsi:type=\"xsd:string\">" + fileType + "</fileType>\n      <chunkOffset xsi:type=\"xsd:int\">" + chunkOffset + "</chunkOffset>\n      <chuckSize xsi:type=\"xsd:int\">" + chunkSize + "</chuckSize>\n    </tns:GetFile>\n  </soap:Body>\n</soap:Envelope>", "file"), Base64.DEFAULT);
            default:
                // Here the version element is the literal 3 rather than a call, which matches what
                // getXmdsVersion() returns for any version other than 0.
                return Base64.decode(callSoapMethod("getFile", "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n    <tns:GetFile>\n      <version xsi:type=\"xsd:string\">3</version>\n      <serverKey xsi:type=\"xsd:string\">" + serverKey + "</serverKey>\n      <hardwareKey xsi:type=\"xsd:string\">" + Configuration.hardwareKey + "</hardwareKey>\n      <filePath xsi:type=\"xsd:string\">" + fileId + "</filePath>\n      <fileType xsi:type=\"xsd:string\">" + fileType + "</fileType>\n      <chunkOffset xsi:type=\"xsd:int\">" + chunkOffset + "</chunkOffset>\n      <chuckSize xsi:type=\"xsd:int\">" + chunkSize + "</chuckSize>\n    </tns:GetFile>\n  </soap:Body>\n</soap:Envelope>", "file"), Base64.DEFAULT);
        }
    }

    /**
     * Maps version to the protocol number that goes into request bodies and error messages: 0
     * gives 4, and anything else gives 3.
     */
    @Override
    public int getXmdsVersion() {
        switch (version) {
            case 0:
                return 4;
            default:
                return 3;
        }
    }

    /**
     * Weather is unavailable on both protocols, so this always throws. XmdsV7Request has a working
     * getWeather.
     */
    @Override
    public String getWeather() throws Exception {
        switch (version) {
            case 0:
                throw new Exception("Not available in v" + getXmdsVersion());
            default:
                throw new Exception("Not available in v3");
        }
    }

    @Override
    public final boolean notifyStatus(String status) throws Exception {
        // Sends status to notifyStatus, XML-escaped so markup characters in it stay
        // element content. Returns true only when success reads "true" in any letter case; any
        // other text gives false. v3 throws.
        switch (version) {
            // Unlike getFile and registerDisplay, this body carries no version element, only the
            // two keys and the escaped status.
            case 0:
                return callSoapMethod("notifyStatus", "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n    <tns:NotifyStatus>\n      <serverKey xsi:type=\"xsd:string\">" + serverKey + "</serverKey>\n      <hardwareKey xsi:type=\"xsd:string\">" + Configuration.hardwareKey + "</hardwareKey>\n      <status xsi:type=\"xsd:string\">" + XmlEscapers.xmlContentEscaper().escape(status) + "</status>\n    </tns:NotifyStatus>\n  </soap:Body>\n</soap:Envelope>", "success").equalsIgnoreCase("true");
            default:
                throw new Exception("Not available in v3");
        }
    }

    /**
     * Protocol 4 sends client details after the shared key and name fields: clientVersion,
     * clientCode, device text from XmdsBase.getDeviceInfo(), and wifiMAC as macAddress. Protocol 3
     * sends only the version, the keys, the display name and a fixed clientType of android. In
     * both, displayName passes through escapeXml before it is inserted. Both return the text
     * callSoapMethod gives for ActivationMessage.
     */
    @Override
    public String registerDisplay(String clientVersion, int clientCode, String wifiMAC, String channel, String pubKey, String licence) throws Exception {
        switch (version) {
            case 0:
                return callSoapMethod("registerDisplay", "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n    <tns:RegisterDisplay>\n      <version xsi:type=\"xsd:string\">" + getXmdsVersion() + "</version>\n      <serverKey xsi:type=\"xsd:string\">" + serverKey + "</serverKey>\n      <hardwareKey xsi:type=\"xsd:string\">" + Configuration.hardwareKey + "</hardwareKey>\n      <displayName xsi:type=\"xsd:string\">" + escapeXml(Configuration.displayName) + "</displayName>\n      <clientType xsi:type=\"xsd:string\">android</clientType>\n      <clientVersion xsi:type=\"xsd:string\">" + clientVersion + "</clientVersion>\n      <clientCode xsi:type=\"xsd:int\">" + clientCode + "</clientCode>\n      <operatingSystem xsi:type=\"xsd:string\">" + XmdsBase.getDeviceInfo() + "</operatingSystem>\n      <macAddress xsi:type=\"xsd:string\">" + wifiMAC + "</macAddress>\n    </tns:RegisterDisplay>\n  </soap:Body>\n</soap:Envelope>", "ActivationMessage");
            default:
                return callSoapMethod("registerDisplay", "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n    <tns:RegisterDisplay>\n      <version xsi:type=\"xsd:string\">3</version>\n      <serverKey xsi:type=\"xsd:string\">" + serverKey + "</serverKey>\n      <hardwareKey xsi:type=\"xsd:string\">" + Configuration.hardwareKey + "</hardwareKey>\n      <displayName xsi:type=\"xsd:string\">" + escapeXml(Configuration.displayName) + "</displayName>\n      <clientType xsi:type=\"xsd:string\">android</clientType>\n    </tns:RegisterDisplay>\n  </soap:Body>\n</soap:Envelope>", "ActivationMessage");
        }
    }

    /**
     * Fault reporting throws on both protocols. XmdsV6Request supplies a reportFaults that sends a
     * request.
     */
    @Override
    public boolean reportFaults(String fault) throws Exception {
        switch (version) {
            case 0:
                throw new Exception("Not available in v" + getXmdsVersion());
            default:
                throw new Exception("Not available in v3");
        }
    }

    @Override
    public final boolean submitScreenShot(byte[] imageContent) throws Exception {
        // Uploads imageContent through submitScreenshot as base64Binary. Base64.DEFAULT breaks the
        // text into lines of 76 characters inside the element. The result follows notifyStatus: true
        // only for a case-insensitive "true". v3 throws.
        switch (version) {
            // The whole image goes into one request body. Base64 turns every 3 input bytes into 4
            // characters, plus line breaks. For example, a 300000-byte image becomes 400000
            // characters before the envelope is added.
            case 0:
                return callSoapMethod("submitScreenshot", "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n    <tns:SubmitScreenShot>\n      <serverKey xsi:type=\"xsd:string\">" + serverKey + "</serverKey>\n      <hardwareKey xsi:type=\"xsd:string\">" + Configuration.hardwareKey + "</hardwareKey>\n      <screenShot xsi:type=\"xsd:base64Binary\">" + Base64.encodeToString(imageContent, Base64.DEFAULT) + "</screenShot>\n    </tns:SubmitScreenShot>\n  </soap:Body>\n</soap:Envelope>", "success").equalsIgnoreCase("true");
            default:
                throw new Exception("Not available in v3");
        }
    }
}
