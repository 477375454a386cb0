// Stand-in for an obfuscated message-queue library's TCP listener base (a JeroMQ-style
// io.TcpListener): o7.b_2 extends it.
package r7;

import java.nio.channels.ServerSocketChannel;

/**
 * A listener bound to an endpoint: s the server channel, r the resolved address. n0() gives the
 * bound endpoint, o0() binds to a new one, r0() opens the channel.
 */
public abstract class d
{
    public final f7.c_2 context;
    public final e7.q_2 options;
    public final e7.k_2 config;
    public ServerSocketChannel s;
    public Object r;

    public d(f7.c_2 context, e7.q_2 options, e7.k_2 config)
    {
        this.context = context;
        this.options = options;
        this.config = config;
    }

    /**
     * Opens the listening channel; the stand-in has no I/O thread to open one on.
     */
    public boolean r0()
    {
        return false;
    }

    public abstract String n0();

    public abstract boolean o0(String endpoint);
}
