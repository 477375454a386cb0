package uk.org.galrivio.wizard;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.common.base.Strings;

import app.device.AppUtils;
import app.layout.CriteriaManager;
import app.runnables.DeferredTask;

import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.xmds.Configuration;

/**
 * The set-up wizard: a page (asset config.html) that asks for the CMS address, key and display
 * name. Once the page has loaded it is given the current state through initialiseFromAndroid(...);
 * the page hands the entered values back through Android.saveSettings(address, key, name), which
 * stores them and closes the wizard a second later.
 */
public class ConfigActivity extends Activity
{
    public static final String CONFIG_PAGE = "file:///android_asset/config.html";

    public WebView webView;

    /** Holder through which DeferredTask and ActionRunnable reach this activity. */
    public final CriteriaManager holder = new CriteriaManager();

    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The page's way back: "Android" in its script.
     */
    public final class Bridge
    {
        @JavascriptInterface
        public void saveSettings(String serverAddress, String serverKey, String displayName)
        {
            if (Strings.isNullOrEmpty(serverAddress))
            {
                LogManager.getLogger("ConfigActivity").warn("saveSettings: no CMS address given");
                return;
            }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            prefs.edit()
                .putString("serverAddress", serverAddress.trim())
                .putString("serverKey", Strings.nullToEmpty(serverKey).trim())
                .putString("displayName", Strings.nullToEmpty(displayName).trim())
                .commit();
            Configuration.load(prefs, getApplicationContext(), true);

            LogManager.getLogger("ConfigActivity").info("saveSettings: CMS address %s saved", serverAddress);
            holder.scheduleRefresh();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.holder.store = this;

        this.webView = new WebView(this);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.addJavascriptInterface(new Bridge(), "Android");
        this.webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                if (CONFIG_PAGE.equals(url))
                {
                    handler.post(new DeferredTask(holder, 0, AppUtils.getInstance(ConfigActivity.this).device, false));
                }
            }
        });
        setContentView(this.webView);
        this.webView.loadUrl(CONFIG_PAGE);
    }

    @Override
    protected void onDestroy()
    {
        if (this.webView != null)
        {
            this.webView.destroy();
            this.webView = null;
        }
        super.onDestroy();
    }
}
