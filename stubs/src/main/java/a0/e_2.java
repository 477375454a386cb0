// Stand-in for an obfuscated message-queue library resolved TCP address (JeroMQ-style).
package a0;

import java.net.InetSocketAddress;

/**
 * A socket address with its protocol family code.
 */
public class e_2
{
    public final InetSocketAddress address;
    public final int family;

    public e_2(InetSocketAddress address, int family)
    {
        this.address = address;
        this.family = family;
    }
}
