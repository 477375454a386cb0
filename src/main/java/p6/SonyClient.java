package p6;

/**
 * A Sony display control connection: c the socket, d its SonyState, f the error that ended the
 * read loop.
 */
public final class SonyClient
{
    public Object c;
    public Object d;
    public String f;
}
