// Stand-in for an obfuscated AndroidX Emoji2 font-request metadata loader (androidx.emoji2.text).
package androidx.emoji2.text;

import android.content.Context;

/**
 * Loads the emoji font: c() fetches it, b() releases the fetch; h is the callback told the result,
 * guarded by the lock d.
 */
public abstract class q_2
{
    public Object d = new Object();
    public Context a;
    public Object c;
    public x5.a_2 h;

    /**
     * Fetches the font.
     */
    public abstract x.f_2 c();

    /**
     * Releases what the fetch holds.
     */
    public abstract void b();
}
