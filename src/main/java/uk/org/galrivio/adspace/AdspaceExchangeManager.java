/*
 * Keeps a rotating list of downloaded exchange ads. refresh queues fill on a single-thread
 * executor, and fill fetches the exchange reply, downloads each ad into the library through
 * download, then swaps the new list in. requestAd hands the ads out in round-robin order. The swap
 * and requestAd share the instance lock, so a caller never sees a half-replaced list. Any failure
 * during fill leaves the previous ads in place, and a fill only proceeds while state is 1 and an
 * exchange URL is configured.
 */
package uk.org.galrivio.adspace;

import android.content.Context;

import com.google.common.base.Strings;
import com.google.common.io.Files;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.LocalDateTime;
import org.json.JSONArray;
import org.json.JSONObject;

import app.events.ScheduleEvent;
import app.layout.DurationStore;
import de.greenrobot.event.EventBus;
import exceptions.NoAdAvailableException;
import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.Configuration;
import uk.org.galrivio.xmds.RequiredFile;

/**
 * Fills ad slots from the ad exchange: fetches the share of voice and the ads, downloads the ads
 * into the library and hands them out in turn.
 */
public final class AdspaceExchangeManager
{
    private static final String TAG = "AdspaceExchangeManager";

    public final Context context;

    /** 0 stopped, 1 enabled. */
    public int state = 0;

    /**
     * One worker thread means fills never overlap and run in the order refresh was called.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Copy-on-write lets the list be read without the lock while fill replaces its contents.
     */
    public final List<AdSpace> ads = new CopyOnWriteArrayList<>();

    /** When the ads were last fetched. */
    public LocalDateTime lastFillDate = new LocalDateTime(0L);

    /** Seconds per hour given to the exchange. */
    public int shareOfVoice;

    /** Seconds an exchange slot lasts. */
    public int duration;

    /** Round-robin position. */
    private int nextAd;

    public AdspaceExchangeManager(Context context)
    {
        this.context = context;
    }

    public void setEnabled(boolean enabled)
    {
        this.state = enabled ? 1 : 0;
    }

    /**
     * Fetches the share of voice and the ads on the executor (only while enabled).
     */
    public void refresh()
    {
        // The enabled check happens in fill on the worker, so setEnabled(false) before the task
        // runs still stops it.
        this.executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                fill();
            }
        });
    }

    /**
     * The next downloaded ad, in turn.
     */
    public synchronized AdSpace requestAd(String spaceId, int width, int height, boolean allowAny) throws NoAdAvailableException
    {
        if (this.ads.isEmpty()) {
            throw new NoAdAvailableException();
        }

        // With three ads and nextAd at 2, index 2 is returned and nextAd wraps to 0; the modulo on
        // the read keeps the index inside the list.
        AdSpace ad = this.ads.get(this.nextAd % this.ads.size());
        this.nextAd = (this.nextAd + 1) % this.ads.size();

        LogManager.getLogger(TAG).debug("requestAd: %s for space %s", ad.id, spaceId);
        return ad;
    }

    private void fill()
    {
        if (this.state != 1) {
            LogManager.getLogger(TAG).debug("fill: not enabled");
            return;
        }

        if (Strings.isNullOrEmpty(Configuration.adspaceExchangeUrl)) {
            LogManager.getLogger(TAG).debug("fill: no exchange configured");
            return;
        }

        try {
            HttpUrl exchange = HttpUrl.get(Configuration.adspaceExchangeUrl);
            HttpUrl url = exchange.newBuilder()
                .addQueryParameter("hardwareKey", Configuration.hardwareKey)
                .build();

            JSONObject reply;
            try (Response response = AppState.httpClient.newCall(new Request.Builder().url(url).build()).execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    throw new Exception("exchange returned status " + response.code());
                }

                reply = new JSONObject(response.body().string());
            }

            ArrayList<AdSpace> fresh = new ArrayList<>();
            JSONArray adList = reply.optJSONArray("ads");
            for (int i = 0; adList != null && i < adList.length(); i++) {
                JSONObject item = adList.getJSONObject(i);

                AdSpace ad = new AdSpace();
                // A missing id or url makes getString throw, which aborts the whole fill and keeps
                // the previous ads.
                ad.id = item.getString("id");
                ad.type = item.optString("type", "image");
                ad.duration = item.optInt("duration", 10);

                // Relative urls are resolved against the exchange URL; resolve gives null when the
                // result is not well-formed.
                HttpUrl adUrl = exchange.resolve(item.getString("url"));
                if (adUrl == null) {
                    LogManager.getLogger(TAG).error("fill: ad %s has an unusable url", ad.id);
                    continue;
                }

                String name = adUrl.pathSegments().get(adUrl.pathSegments().size() - 1);
                int dot = name.lastIndexOf('.');
                // Example: id "a/b 1" with a url path ending in "promo.mp4" gives "axe_a_b_1.mp4";
                // a name with no dot, or only a leading dot, adds no extension.
                ad.file = "axe_" + ad.id.replaceAll("[^A-Za-z0-9_-]", "_") + ((dot > 0) ? name.substring(dot) : "");

                // Ads whose download fails or whose MD5 does not match are dropped from this fill;
                // an exception from download aborts the whole fill.
                if (download(adUrl, ad.file, item.optString("md5", ""))) {
                    fresh.add(ad);
                }
            }

            this.shareOfVoice = reply.optInt("shareOfVoice", 0);
            this.duration = reply.optInt("duration", 0);

            // This is the same lock as requestAd, so a request never lands between clear and
            // addAll and finds the list empty.
            synchronized (this) {
                this.ads.clear();
                this.ads.addAll(fresh);
                this.nextAd = 0;
            }

            this.lastFillDate = new LocalDateTime();

            LogManager.getLogger(TAG).info("fill: %s ads, share of voice %s, duration %s", fresh.size(), this.shareOfVoice, this.duration);

            // Assess the schedule again so the new share of voice is taken up now.
            EventBus.getDefault().post(new ScheduleEvent());
        } catch (Exception e) {
            LogManager.getLogger(TAG).error("fill: e = %s", e.getMessage());
        }
    }

    /**
     * Makes sure the library holds the ad with the given MD5 (when one is given).
     */
    private boolean download(HttpUrl url, String fileName, String md5) throws Exception
    {
        File file = DurationStore.getFile(this.context, fileName);

        // An existing file is kept without downloading when no MD5 is given or when its MD5
        // matches, compared case-insensitively.
        if (file.isFile() && (md5.isEmpty() || RequiredFile.calculateMd5(file).equalsIgnoreCase(md5))) {
            return true;
        }

        try (Response response = AppState.httpClient.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                LogManager.getLogger(TAG).error("download: %s returned status %s", url, response.code());
                return false;
            }

            Files.write(response.body().bytes(), file);
        }

        if (!md5.isEmpty() && !RequiredFile.calculateMd5(file).equalsIgnoreCase(md5)) {
            LogManager.getLogger(TAG).error("download: MD5 mismatch for %s", fileName);
            // The mismatching file is deleted so the next fill downloads it again instead of
            // accepting it.
            file.delete();
            return false;
        }

        return true;
    }
}
