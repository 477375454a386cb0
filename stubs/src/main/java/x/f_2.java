// Stand-in for an obfuscated AndroidX Core font-fetch result (FontsContractCompat.FontInfo).
package x;

import android.net.Uri;

/**
 * One fetched font: its result code e (0 = OK) and the Uri a of its file.
 */
public class f_2
{
    public int e;
    public Uri a;
}
