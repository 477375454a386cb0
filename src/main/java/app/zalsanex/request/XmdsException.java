package app.zalsanex.request;

/**
 * A SOAP fault or an unusable reply from XMDS.
 */
public class XmdsException extends Exception
{
    /** The fault text, the same as the message. */
    public final String errorMessage;

    public XmdsException(String message)
    {
        super(message);
        this.errorMessage = message;
    }
}
