// Stand-in for an obfuscated message-queue library's TCP listener base (JeroMQ's
// zmq.io.net.tcp.TcpListener, whose members used here are private in the published jar):
// o7.IpcListener extends it.
package r7;

import java.nio.channels.ServerSocketChannel;

import zmq.Options;
import zmq.SocketBase;
import zmq.io.IOThread;

/**
 * A listener bound to an endpoint: fd the server channel, tcpAddress the resolved address.
 * getAddress() gives the bound endpoint, setAddress(String) binds to a new one, setAddress() opens
 * the channel.
 */
public abstract class TcpListener
{
    public ServerSocketChannel fd;
    public Object tcpAddress;

    public TcpListener(IOThread ioThread, SocketBase socket, Options options)
    {
    }

    /**
     * Opens the listening channel; the stand-in has no I/O thread to open one on.
     */
    public boolean setAddress()
    {
        return false;
    }

    public abstract String getAddress();

    public abstract boolean setAddress(String endpoint);
}
