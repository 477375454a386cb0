/*
 * Shows SettingsFragment as the activity's whole content.
 */
package uk.org.galrivio.player;

import android.app.Activity;
import android.os.Bundle;

import app.layout.SettingsFragment;

/**
 * Hosts the settings screen; opened from the info overlay.
 */
public class SettingsActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // After a recreate the fragment manager restores the fragment itself; adding it again
        // would stack a second copy.
        if (savedInstanceState == null)
        {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }
}
