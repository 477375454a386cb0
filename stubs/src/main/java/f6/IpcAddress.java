// Stand-in for an obfuscated message-queue library endpoint address (JeroMQ's
// zmq.io.net.ipc.IpcAddress, whose name and address are not public in the published jar).
package f6;

import java.net.InetSocketAddress;

/**
 * An endpoint such as "ipc://name:port": name is its host part, address its socket address (port
 * 0 until bound). toString() gives the endpoint text.
 */
public class IpcAddress
{
    public final String text;
    public String name;
    public Object address;

    public IpcAddress(String text)
    {
        this.text = text;
        int scheme = text.indexOf("://");
        String rest = (scheme < 0) ? text : text.substring(scheme + 3);
        int colon = rest.lastIndexOf(':');
        this.name = (colon < 0) ? rest : rest.substring(0, colon);
        this.address = InetSocketAddress.createUnresolved(this.name, 0);
    }

    @Override
    public String toString()
    {
        return this.text;
    }
}
