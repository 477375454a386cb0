package o7;

import a0.TcpAddress;

import f6.IpcAddress;

import java.net.InetSocketAddress;

import r7.TcpListener;

import zmq.Options;
import zmq.SocketBase;
import zmq.io.IOThread;
import zmq.util.Utils;

public final class IpcListener extends TcpListener
{

    public IpcListener(IOThread ioThread, SocketBase socket, Options options)
    {
        super(ioThread, socket, options);
    }

    public final String getAddress()
    {
        // Port 0 in the endpoint means any free port was requested, so the port actually bound is
        // read back from the socket.
        if (((InetSocketAddress)address.address).getPort() == 0)
        {
            int port = fd.socket().getLocalPort();
            if ("*".equals(address.name))
            {
                // Wildcard ipc endpoints are bound to a local port offset by 10000
                port -= 10000;
                return "ipc://" + Utils.unhash(port);
            } else
            {
                return address.toString();
            }
        } else
        {
            return address.toString();
        }
    }

    public final boolean setAddress(String endpoint)
    {
        // address is replaced before tcpAddress is built from it, so setAddress() always sees the new endpoint.
        address = new IpcAddress(endpoint);
        tcpAddress = new TcpAddress((InetSocketAddress)address.address, 21);
        return setAddress();
    }

    public IpcAddress address;
}
