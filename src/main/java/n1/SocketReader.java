package n1;

/**
 * State of a socket read loop: the socket read from, the last message decoded from it and the
 * error that ended the loop.
 */
public final class SocketReader
{
    public Object socket;
    public Object decoded;
    public String error;
}
