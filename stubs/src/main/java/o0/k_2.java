// Stand-in for an obfuscated AndroidX/Media3 FlagSet (androidx.media3.common.FlagSet).
package o0;

import android.util.SparseBooleanArray;

/**
 * An immutable set of int flags built from a SparseBooleanArray.
 */
public class k_2
{
    public final SparseBooleanArray flags;

    public k_2(SparseBooleanArray flags)
    {
        this.flags = flags;
    }
}
