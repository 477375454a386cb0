// Stand-in for androidx.activity.ComponentActivity (AndroidX Activity): only its Activity base is
// used (invalidateOptionsMenu).
package androidx.activity;

import android.app.Activity;

/**
 * An Activity; the AndroidX additions are not used.
 */
public class ComponentActivity extends Activity
{
}
