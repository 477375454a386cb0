package p6;

import java.util.ArrayList;
import java.util.List;

/**
 * Replies read from a Sony display's control socket.
 */
public final class SonyState
{
    public boolean responded;
    public List<String> responses = new ArrayList<>();
}
