/*
 * Fixes the protocol version at 5 and supplies the version 5 display registration call, which,
 * unlike the envelopes inherited from XmdsBase, always sends a version element.
 */
package app.zalsanex.request;

import uk.org.galrivio.xmds.Configuration;

public class XmdsVersion5 extends XmdsLegacyRequest {
    public XmdsVersion5(String serviceUrl, int version, String serverKey) {
        super(serviceUrl, version, serverKey);
    }

    /**
     * Returns 5 whatever version the constructor received. Because this is not 3, the envelopes
     * built in XmdsBase leave out their version element.
     */
    @Override
    public int getXmdsVersion() {
        return 5;
    }

    /**
     * Registers this display and returns the text of ActivationMessage from the reply. The display
     * name is escaped with escapeXml, the client type is fixed to android, and operatingSystem
     * carries the JSON from getDeviceInfo, or an empty string if building it failed.
     */
    @Override
    public String registerDisplay(
        String clientVersion, int clientCode, String macAddress, String xmrChannel, String xmrPubKey, String buildNumber
    ) throws Exception {
        String body = "" +
            "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n" +
            "  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n" +
            "    <tns:RegisterDisplay>\n" +
            "      <version xsi:type=\"xsd:string\">" + this.getXmdsVersion() + "</version>\n" +
            "      <serverKey xsi:type=\"xsd:string\">" + this.serverKey + "</serverKey>\n" +
            "      <hardwareKey xsi:type=\"xsd:string\">" + Configuration.hardwareKey + "</hardwareKey>\n" +
            "      <displayName xsi:type=\"xsd:string\">" + XmdsBase.escapeXml(Configuration.displayName) + "</displayName>\n" +
            "      <clientType xsi:type=\"xsd:string\">android</clientType>\n" +
            "      <clientVersion xsi:type=\"xsd:string\">" + clientVersion + "</clientVersion>\n" +
            "      <clientCode xsi:type=\"xsd:int\">" + clientCode + "</clientCode>\n" +
            "      <operatingSystem xsi:type=\"xsd:string\">" + XmdsBase.getDeviceInfo() + "</operatingSystem>\n" +
            "      <macAddress xsi:type=\"xsd:string\">" + macAddress + "</macAddress>\n" +
            "      <xmrChannel xsi:type=\"xsd:string\">" + xmrChannel + "</xmrChannel>\n" +
            "      <xmrPubKey xsi:type=\"xsd:string\">" + xmrPubKey + "</xmrPubKey>\n" +
            "    </tns:RegisterDisplay>\n" +
            "  </soap:Body>\n" +
            "</soap:Envelope>";

        return this.callSoapMethod("registerDisplay", body, "ActivationMessage");
    }
}
