// Stand-in for androidx.webkit.WebViewClientCompat (AndroidX WebKit): the compat base of a
// WebViewClient. The platform WebViewClient already has every callback the app overrides.
package androidx.webkit;

import android.webkit.WebViewClient;

/**
 * A WebViewClient; the compat layer adds nothing the app uses.
 */
public class WebViewClientCompat extends WebViewClient
{
}
