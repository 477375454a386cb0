// Stand-in for an obfuscated message-queue library resolved TCP address (JeroMQ's
// zmq.io.net.tcp.TcpAddress, whose constructor from a socket address is not public).
package a0;

import java.net.InetSocketAddress;

/**
 * A socket address with its protocol family code.
 */
public class TcpAddress
{
    public final InetSocketAddress address;
    public final int family;

    public TcpAddress(InetSocketAddress address, int family)
    {
        this.address = address;
        this.family = family;
    }
}
