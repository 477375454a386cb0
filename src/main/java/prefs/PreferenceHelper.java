package prefs;

import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;

/**
 * Removes settings that a build does not offer from the settings screen.
 */
public final class PreferenceHelper
{
    /**
     * Removes the preference with this key from the category, or from the screen when the category
     * is null. Returns false when there is no such preference.
     */
    public static boolean removePreference(PreferenceFragment fragment, String key, PreferenceCategory category)
    {
        Preference preference = fragment.findPreference(key);
        if (preference == null)
        {
            return false;
        }

        if (category != null)
        {
            return category.removePreference(preference);
        }
        return fragment.getPreferenceScreen().removePreference(preference);
    }
}
