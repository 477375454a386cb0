// Stand-in for an obfuscated message-queue library endpoint address (a JeroMQ-style io.net.Address).
package f6;

import java.net.InetSocketAddress;

/**
 * An endpoint such as "tcp://host:port": d is its host part, f its socket address (port 0 until
 * bound). toString() gives the endpoint text.
 */
public class a_2
{
    public final String text;
    public String d;
    public Object f;

    public a_2(String text)
    {
        this.text = text;
        int scheme = text.indexOf("://");
        String rest = (scheme < 0) ? text : text.substring(scheme + 3);
        int colon = rest.lastIndexOf(':');
        this.d = (colon < 0) ? rest : rest.substring(0, colon);
        this.f = InetSocketAddress.createUnresolved(this.d, 0);
    }

    @Override
    public String toString()
    {
        return this.text;
    }
}
