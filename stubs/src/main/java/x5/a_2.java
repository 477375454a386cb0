// Stand-in for an obfuscated AndroidX Emoji2 load callback (EmojiCompat.MetadataRepoLoaderCallback).
package x5;

import androidx.emoji2.text.t_2;

/**
 * Told the outcome of loading the emoji metadata.
 */
public abstract class a_2
{
    /**
     * The metadata loaded.
     */
    public abstract void s(t_2 metadataRepo);

    /**
     * Loading failed.
     */
    public abstract void r(Throwable error);
}
