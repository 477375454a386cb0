// Stand-in for an obfuscated AndroidX Emoji2 MetadataRepo (androidx.emoji2.text).
package androidx.emoji2.text;

import android.graphics.Typeface;

/**
 * The emoji metadata: a typeface and the metadata list read from its font file.
 */
public class t_2
{
    public final Typeface typeface;
    public final Object metadata;

    public t_2(Typeface typeface, Object metadata)
    {
        this.typeface = typeface;
        this.metadata = metadata;
    }
}
