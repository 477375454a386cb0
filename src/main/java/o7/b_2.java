package o7;

import a0.e_2;

import e7.k_2;
import e7.q_2;

import f7.c_2;

import java.net.InetSocketAddress;

import r7.d;

public final class b_2 extends d
{

    public b_2(c_2 sessioncontext, q_2 sessionoptions, k_2 sessionconfig)
    {
        super(sessioncontext, sessionoptions, sessionconfig);
    }

    public final String n0()
    {
        // Port 0 in the endpoint means any free port was requested, so the port actually bound is
        // read back from the socket.
        if (((InetSocketAddress)x.f).getPort() == 0)
        {
            f6.a_2 endpoint1 = x;
            int i = s.socket().getLocalPort();
            if ("*".equals(endpoint1.d))
            {
                // Wildcard ipc endpoints are bound to a local port offset by 10000
                i -= 10000;
                d8.b_2 instance = d8.d.a;
                StringBuilder builder = new StringBuilder();
                d8.d.d(builder, i);
                return a.a_2.s("ipc://", builder.toString());
            } else
            {
                return endpoint1.toString();
            }
        } else
        {
            return x.toString();
        }
    }

    public final boolean o0(String s)
    {
        // x is replaced before r is built from its address, so r0() always sees the new endpoint.
        x = new f6.a_2(s);
        r = new e_2((InetSocketAddress)x.f, 21);
        return r0();
    }

    public f6.a_2 x;
}
