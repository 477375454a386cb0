package app.sorting;

import java.util.Comparator;

import app.actions.Action;
import app.layout.Region;

/**
 * Orders layout parts by a key chosen by kind: 12 actions by sourceId, 13 regions by zIndex, both
 * ascending. Collections.sort is stable, so equal keys keep their parse order.
 */
public final class KeyComparator implements Comparator
{
    public final int kind;

    public KeyComparator(int kind)
    {
        this.kind = kind;
    }

    @Override
    public int compare(Object first, Object second)
    {
        switch (this.kind)
        {
            case 12:
                return Integer.compare(((Action) first).sourceId, ((Action) second).sourceId);
            case 13:
                return Integer.compare(((Region) first).zIndex, ((Region) second).zIndex);
            default:
                throw new IllegalStateException("Unknown comparator kind " + this.kind);
        }
    }
}
