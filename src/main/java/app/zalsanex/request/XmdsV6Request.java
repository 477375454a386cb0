/*
 * Reports protocol 6 and adds a reportFaults that sends a request on top of XmdsVersion5. The
 * constructor hands all three arguments to XmdsVersion5 unchanged.
 */
package app.zalsanex.request;

import com.google.common.xml.XmlEscapers;

import uk.org.galrivio.xmds.Configuration;

public class XmdsV6Request extends XmdsVersion5 {
    /**
     * Replaces the number inherited from XmdsVersion5. reportFaults reads it to decide whether to
     * add a version element. XmdsV7Request overrides it again with 7.
     */
    @Override
    public int getXmdsVersion() {
        return 6;
    }

    @Override
    public final boolean reportFaults(String fault) throws Exception {
        // Sends fault XML-escaped. The version element is added only when
        // getXmdsVersion() returns 3. Returns true only for a case-insensitive "true" in success.
        return callSoapMethod("reportFaults", "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n    <tns:ReportFaults>\n" + (
            (getXmdsVersion() == 3) ? ("      <version xsi:type=\"xsd:string\">" + getXmdsVersion() + "</version>\n") : ""
        ) + "      <serverKey xsi:type=\"xsd:string\">" + serverKey + "</serverKey>\n      <hardwareKey xsi:type=\"xsd:string\">" + Configuration.hardwareKey + "</hardwareKey>\n      <fault xsi:type=\"xsd:string\">" + XmlEscapers.xmlContentEscaper().escape(fault) + "</fault>\n    </tns:ReportFaults>\n  </soap:Body>\n</soap:Envelope>", "success").equalsIgnoreCase("true");
    }

    /**
     * Forwards serviceUrl, version and serverKey to XmdsVersion5. This class does not read any of
     * them itself.
     */
    public XmdsV6Request(String serviceUrl, int version, String serverKey) {
        super(serviceUrl, version, serverKey);
    }
}
