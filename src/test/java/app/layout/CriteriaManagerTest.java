/*
 * Checks how CriteriaManager matches schedule criteria against stored values. addOrReplace stores
 * a metric with a lifetime and a value. isActive tests one Criterion's condition against the
 * stored value, and isAllActive requires every criterion in a list to be active. The first test is
 * table-driven over each condition; the second covers expiry and list matching.
 */
package app.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CriteriaManagerTest
{
    /**
     * Builds a Criterion from the schedule's side: the metric to look up, the condition and the
     * value to compare with.
     */
    private static Criterion criterion(String metric, String condition, String value)
    {
        Criterion c = new Criterion();
        c.metric = metric;
        c.condition = condition;
        c.value = value;
        return c;
    }

    @Test
    public void conditionsCompareTheStoredValueWithTheSchedulesValue()
    {
        CriteriaManager manager = new CriteriaManager(0);
        // A positive lifetime keeps the entry live through the test; the second test's negative
        // lifetime makes an entry that has already expired.
        manager.addOrReplace("colour", 60, "red");
        manager.addOrReplace("temp", 60, "5");

        // Each row is metric, condition, schedule value and expected result. "contains" holds when
        // the stored value appears in the schedule's comma list ("red" is in "red,green"). The
        // number comparisons put the stored value on the left: temp 5 lt 10 is true. A number
        // comparison on a non-number, an unknown condition or a missing metric is false.
        Object[][] cases = {
            {"colour", "set", "anything", true},
            {"colour", "eq", "red", true},
            {"colour", "eq", "green", false},
            {"colour", "neq", "green", true},
            {"colour", "neq", "red", false},
            {"colour", "contains", "red,green", true},
            {"colour", "contains", "blue", false},
            {"colour", "ncontains", "blue", true},
            {"colour", "ncontains", "red,green", false},
            {"temp", "lt", "10", true},
            {"temp", "lt", "5", false},
            {"temp", "lte", "5", true},
            {"temp", "lte", "4", false},
            {"temp", "gt", "4", true},
            {"temp", "gt", "5", false},
            {"temp", "gte", "5", true},
            {"temp", "gte", "6", false},
            {"colour", "lt", "10", false},
            {"temp", "unknown", "5", false},
            {"missing", "set", "x", false},
        };
        for (Object[] c : cases)
        {
            // Arrays.toString(c) labels a failure with its row.
            assertEquals(Arrays.toString(c), c[3],
                manager.isActive(criterion((String) c[0], (String) c[1], (String) c[2])));
        }
    }

    @Test
    public void expiredCriteriaNoLongerMatchAndAllActiveNeedsEveryOne()
    {
        CriteriaManager manager = new CriteriaManager(0);
        manager.addOrReplace("old", -10, "red");
        manager.addOrReplace("colour", 60, "red");

        assertFalse(manager.isActive(criterion("old", "set", "x")));
        assertTrue(manager.isActive(criterion("colour", "set", "x")));
        try
        {
            // getExpiry on an expired entry throws, with the message checked below.
            manager.getExpiry("old");
            throw new AssertionError("expired criteria have no expiry");
        }
        catch (Exception expected)
        {
            assertEquals("Criteria expired", expected.getMessage());
        }

        ArrayList<Criterion> all = new ArrayList<>();
        all.add(criterion("colour", "eq", "red"));
        assertTrue(manager.isAllActive(all));
        all.add(criterion("old", "eq", "red"));
        assertFalse(manager.isAllActive(all));
        // An empty list counts as all active.
        assertTrue(manager.isAllActive(new ArrayList<Criterion>()));
    }
}
