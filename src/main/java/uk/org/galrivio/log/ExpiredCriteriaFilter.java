package uk.org.galrivio.log;

import java.util.Map;
import java.util.function.Predicate;

import app.layout.CriteriaEntry;

/**
 * Matches criteria entries whose time to live has run out, for removeIf on the criteria map.
 */
public final class ExpiredCriteriaFilter implements Predicate<Map.Entry<String, CriteriaEntry>>
{
    /** The call site's kind; expiry is the only test there is. */
    public final int kind;

    public ExpiredCriteriaFilter(int kind)
    {
        this.kind = kind;
    }

    @Override
    public boolean test(Map.Entry<String, CriteriaEntry> entry)
    {
        return entry.getValue().isExpired();
    }
}
