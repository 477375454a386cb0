// Stand-in for an obfuscated ACRA task that shows a Toast (org.acra).
package k5;

import uk.org.galrivio.player.Xibo;

/**
 * Holds the application the Toast is shown in.
 */
public class d
{
    public Xibo a;
}
