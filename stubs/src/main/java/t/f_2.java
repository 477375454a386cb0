// Stand-in for an obfuscated AndroidX Core typeface builder (androidx.core.graphics.TypefaceCompat).
package t;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Builds a Typeface from fetched font files.
 */
public class f_2
{
    public static f_2 a = new f_2();

    /**
     * The typeface of the first font whose file path is known, or null.
     */
    public Typeface c(Context context, x.f_2[] fonts, int style)
    {
        for (x.f_2 font : fonts)
        {
            if (font != null && font.a != null && font.a.getPath() != null)
            {
                return Typeface.create(Typeface.createFromFile(font.a.getPath()), style);
            }
        }
        return null;
    }
}
