/*
 * Implements protocol 7 as a final class. It reports version 7 and adds getData, getDependency and
 * getWeather, which XmdsLegacyRequest rejects, plus a longer registerDisplay. reportFaults comes
 * from XmdsV6Request; because getXmdsVersion() here returns 7, that method leaves out its version
 * element. Each method builds one SOAP envelope from serverKey, Configuration.hardwareKey and its
 * arguments, then sends it through callSoapMethod. It returns what callSoapMethod gives for one
 * response name, which getDependency also Base64-decodes.
 */
package app.zalsanex.request;

import android.util.Base64;

import uk.org.galrivio.xmds.Configuration;

public final class XmdsV7Request extends XmdsV6Request {

    @Override
    public final String getData(int widgetId) throws Exception {
        // Sends widgetId to getData and returns the data element's text as received.
        return callSoapMethod("getData", "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n    <tns:GetData>\n      <serverKey xsi:type=\"xsd:string\">" + serverKey + "</serverKey>\n      <hardwareKey xsi:type=\"xsd:string\">" + Configuration.hardwareKey + "</hardwareKey>\n      <widgetId xsi:type=\"xsd:int\">" + widgetId + "</widgetId>\n    </tns:GetData>\n  </soap:Body>\n</soap:Envelope>", "data");
    }

    /**
     * Fetches a dependency identified by type and id. type is sent in the fileType element and id
     * in the id element. The two chunk values are written as plain numbers: chunkOffset 0 and
     * chunkSize 1024 produce <chunkOffset>0</chunkOffset> and <chunkSize>1024</chunkSize>. The
     * reply under file is Base64-decoded, so a malformed reply makes Base64.decode throw
     * IllegalArgumentException.
     */
    @Override
    public final byte[] getDependency(String type, String id, long chunkOffset, long chunkSize) throws Exception {
        // The version element is the literal 7. It stays equal to getXmdsVersion() because that
        // method is final here and always returns 7.
        return Base64.decode(callSoapMethod("getDependency", "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n    <tns:GetDependency>\n      <version xsi:type=\"xsd:string\">7</version>\n      <serverKey xsi:type=\"xsd:string\">" + serverKey + "</serverKey>\n      <hardwareKey xsi:type=\"xsd:string\">" + Configuration.hardwareKey + "</hardwareKey>\n      <fileType xsi:type=\"xsd:string\">" + type + "</fileType>\n      <id xsi:type=\"xsd:string\">" + id + "</id>\n      <chunkOffset xsi:type=\"xsd:int\">" + chunkOffset + "</chunkOffset>\n      <chunkSize xsi:type=\"xsd:int\">" + chunkSize + "</chunkSize>\n    </tns:GetDependency>\n  </soap:Body>\n</soap:Envelope>", "file"), Base64.DEFAULT);
    }

    /**
     * Every instance reports 7, whatever version number was passed to the constructor. The literal
     * 7 in getDependency and registerDisplay relies on this staying 7.
     */
    @Override
    public final int getXmdsVersion() {
        return 7;
    }

    /**
     * Takes no arguments and sends only the two keys. It returns the text callSoapMethod gives for
     * data without further processing.
     */
    @Override
    public final String getWeather() throws Exception {
        return callSoapMethod("getWeather", "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n    <tns:GetWeather>\n      <serverKey xsi:type=\"xsd:string\">" + serverKey + "</serverKey>\n      <hardwareKey xsi:type=\"xsd:string\">" + Configuration.hardwareKey + "</hardwareKey>\n    </tns:GetWeather>\n  </soap:Body>\n</soap:Envelope>", "data");
    }

    @Override
    public final String registerDisplay(String clientVersion, int clientCode, String wifiMAC, String channel, String pubKey, String licence) throws Exception {
        // Sends everything the v4 registration sends, plus channel, pubKey and licence as
        // xmrChannel, xmrPubKey and licenceResult. Version is a literal 7, as in getDependency.
        return callSoapMethod("registerDisplay", "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n    <tns:RegisterDisplay>\n      <version xsi:type=\"xsd:string\">7</version>\n      <serverKey xsi:type=\"xsd:string\">" + serverKey + "</serverKey>\n      <hardwareKey xsi:type=\"xsd:string\">" + Configuration.hardwareKey + "</hardwareKey>\n      <displayName xsi:type=\"xsd:string\">" + escapeXml(Configuration.displayName) + "</displayName>\n      <clientType xsi:type=\"xsd:string\">android</clientType>\n      <clientVersion xsi:type=\"xsd:string\">" + clientVersion + "</clientVersion>\n      <clientCode xsi:type=\"xsd:int\">" + clientCode + "</clientCode>\n      <operatingSystem xsi:type=\"xsd:string\">" + XmdsBase.getDeviceInfo() + "</operatingSystem>\n      <macAddress xsi:type=\"xsd:string\">" + wifiMAC + "</macAddress>\n      <xmrChannel xsi:type=\"xsd:string\">" + channel + "</xmrChannel>\n      <xmrPubKey xsi:type=\"xsd:string\">" + pubKey + "</xmrPubKey>\n      <licenceResult xsi:type=\"xsd:string\">" + licence + "</licenceResult>\n    </tns:RegisterDisplay>\n  </soap:Body>\n</soap:Envelope>", "ActivationMessage");
    }

    /**
     * version travels up through XmdsV6Request to XmdsVersion5. getXmdsVersion() in this class
     * never reads it.
     */
    public XmdsV7Request(String serviceUrl, int version, String serverKey) {
        super(serviceUrl, version, serverKey);
    }
}
