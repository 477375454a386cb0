package app.media;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import androidx.emoji2.text.p_2;

import de.greenrobot.event.EventBus;

import app.events.IdleEvent;
import app.events.PlaybackStateEvent;
import app.geometry.Bounds;
import app.layout.Layout;
import app.layout.Region;

import uk.org.galrivio.adspace.AdSpace;
import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.player.Player;

/**
 * A widget shown in a region. Times are SystemClock.uptimeMillis() ticks. The region calls
 * prepare(), preLoad() and start(offset) to show it and stop() to take it away; the expiry timer
 * runs expireRunnable, which moves the region on.
 */
public abstract class Media
{
    public Activity activity;
    public p_2 holder;
    public Region region;
    public int width;
    public int height;
    public int offsetTop;
    public int offsetLeft;
    public int duration;
    public int loops;
    public String name;
    public String type;
    public long expiryTick;
    public long startTime;
    public long endTime;
    public long delayedStartTime;
    public boolean skipExpiry;
    public boolean isWebView;
    public boolean stopping;
    public boolean ready;
    public boolean preloaded;
    public boolean preloadPending;
    public boolean loaded;
    public boolean initialised;
    public MediaOptions options = new MediaOptions();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Expires the widget now: the region moves on, provided this widget is still the one it shows.
     */
    public final Runnable expireRunnable = () -> {
        Region owner = this.region;
        if (owner != null && owner.active && owner.getCurrentMedia() == this)
        {
            LogManager.getLogger("XFA:Media").debug("expire: %s", describe());
            owner.nextRunnable.run();
        }
    };

    /** A widget_start has been posted and its widget_end is still due. */
    public boolean statOpen = false;

    public Media()
    {
    }

    /**
     * Builds the widget that shows an ad from the exchange: the ad's library file as an image, or
     * as a video for video ads, filling the region.
     */
    public static Media fromAdSpace(Player player, p_2 scene, Region region, AdSpace ad)
    {
        Media media = "video".equalsIgnoreCase(ad.type) ? new VideoMedia() : new ImageMedia();
        media.activity = player;
        media.holder = scene;
        MediaOptions options = new MediaOptions();
        options.put("uri", ad.file);
        options.put("scaleType", "center");
        Bounds bounds = region.getBounds();
        media.setup(region, ad.id, media instanceof VideoMedia ? "video" : "image", bounds.width, bounds.height, bounds.top, bounds.left, ad.duration, false, options);
        // The ad region is built outside the layout's initialise pass, so the ad is ready as made.
        media.onInit();
        return media;
    }

    /**
     * The widget class for a layout file's media type; unknown types are rendered as HTML.
     */
    public static Media forType(String type, String id)
    {
        Media media;
        switch (type)
        {
            case "image":
                media = new ImageMedia();
                break;
            case "video":
                media = new VideoMedia();
                break;
            case "text":
            case "ticker":
                media = new TextMedia(0);
                break;
            case "shellcommand":
                media = new ShellCommandMedia();
                break;
            case "ssp":
                media = new AdLoader();
                break;
            case "spacer":
            case "native":
                media = new TextMedia(1);
                break;
            default:
                media = new WebViewMedia();
                break;
        }
        media.type = type;
        media.name = id;
        return media;
    }

    /**
     * Stores where and for how long the widget runs. A positive duration lets a looping video
     * loop until the duration ends; with 0 the video's own length is used.
     */
    public void setup(Region region, String id, String type, int width, int height, int top, int left, int duration, boolean skipExpiry, MediaOptions options)
    {
        this.region = region;
        this.name = id;
        this.type = type;
        this.width = width;
        this.height = height;
        this.offsetTop = top;
        this.offsetLeft = left;
        this.duration = duration;
        this.skipExpiry = skipExpiry;
        this.options = options;
        this.loops = duration > 0 ? 1 : 0;
    }

    /**
     * Starts the expiry clock, offsetMs into the widget, and reports the widget as started. With a
     * duration of 0 the subclass sets the end itself (see scheduleExpiry).
     */
    public void start(int offsetMs) throws Exception
    {
        long now = SystemClock.uptimeMillis();
        this.startTime = now - offsetMs;
        this.mainHandler.removeCallbacks(this.expireRunnable);
        if (this.duration > 0)
        {
            this.expiryTick = now + this.duration * 1000L - offsetMs;
            this.endTime = this.expiryTick;
            if (!this.skipExpiry)
            {
                this.mainHandler.postAtTime(this.expireRunnable, this.expiryTick);
            }
        }
        LogManager.getLogger("XFA:Media").debug("start: %s, offset: %s, expiryTick: %s", describe(), offsetMs, this.expiryTick);
        onPlaybackStarted();
    }

    /**
     * Plays the widget again without taking its view down: the last showing is reported as ended
     * and the clock starts over.
     */
    public void replay(int offsetMs) throws Exception
    {
        if (this.statOpen)
        {
            this.statOpen = false;
            EventBus.getDefault().post(playbackEvent("widget_end"));
        }
        start(offsetMs);
    }

    /**
     * Cancels the timers and reports the widget as ended. A preload asked for while stopping runs
     * now.
     */
    public void stop()
    {
        this.stopping = true;
        this.mainHandler.removeCallbacks(this.expireRunnable);
        if (this.statOpen)
        {
            this.statOpen = false;
            EventBus.getDefault().post(playbackEvent("widget_end"));
        }
        this.startTime = 0;
        this.preloaded = false;
        this.stopping = false;
        LogManager.getLogger("XFA:Media").debug("stop: %s", describe());

        if (this.preloadPending)
        {
            this.preloadPending = false;
            preLoad();
        }
    }

    /**
     * Gives back what the widget holds; used for layouts that are dropped without being shown.
     */
    public void release()
    {
        preDestroy();
    }

    public boolean isStopping()
    {
        return this.stopping;
    }

    /**
     * Changes the duration and, when the widget is running, moves its expiry to match.
     */
    public void setDuration(int duration)
    {
        this.duration = duration;
        if (this.startTime > 0 && duration > 0)
        {
            this.expiryTick = this.startTime + duration * 1000L;
            this.endTime = this.expiryTick;
            this.mainHandler.removeCallbacks(this.expireRunnable);
            if (!this.skipExpiry)
            {
                this.mainHandler.postAtTime(this.expireRunnable, this.expiryTick);
            }
        }
    }

    public boolean hasView()
    {
        return getView() != null;
    }

    public View getView()
    {
        return null;
    }

    public boolean canRun()
    {
        return isCached();
    }

    public boolean isCached()
    {
        return true;
    }

    public void prepare()
    {
        setPrepared(true);
    }

    public void preLoad()
    {
        if (this.stopping)
        {
            this.preloadPending = true;
            return;
        }
        this.preloaded = true;
    }

    /**
     * Last step before the layout is dropped: timers cancelled and the widget no longer
     * initialised.
     */
    public void preDestroy()
    {
        this.mainHandler.removeCallbacks(this.expireRunnable);
        this.initialised = false;
        this.ready = false;
        this.preloaded = false;
    }

    public void load()
    {
        this.loaded = true;
    }

    public String describe()
    {
        return "widgetId: " + this.name + ", type: " + this.type + (this.region == null ? "" : ", regionId: " + this.region.regionId);
    }

    public boolean isInitialised()
    {
        return this.initialised;
    }

    public void setPrepared(boolean prepared)
    {
        this.ready = prepared;
    }

    /**
     * A timer left from an earlier showing is not carried into this start.
     */
    public void beforeStart()
    {
        this.mainHandler.removeCallbacks(this.expireRunnable);
    }

    /**
     * A view left over from an earlier creation is taken off the scene before a new one is built.
     */
    public void beforeCreateView()
    {
        onViewDestroyed();
    }

    /**
     * The new view is tagged as soon as it exists.
     */
    public void afterCreateView()
    {
        View view = getView();
        if (view != null)
        {
            view.setTag(viewTag());
        }
    }

    /**
     * Puts the widget's view on the scene, tagged and covering the widget's bounds, then asks for
     * the regions and overlays to be put back in their order.
     */
    public void onViewReady()
    {
        View view = getView();
        if (view == null || this.holder == null)
        {
            return;
        }

        view.setTag(viewTag());
        if (view.getParent() == null)
        {
            ((AbsoluteLayout) this.holder.d).addView(view, new AbsoluteLayout.LayoutParams(this.width, this.height, this.offsetLeft, this.offsetTop));
        }
        EventBus.getDefault().post(new IdleEvent());
    }

    /**
     * Takes the widget's view off the scene.
     */
    public void onViewDestroyed()
    {
        View view = getView();
        if (view != null && view.getParent() instanceof ViewGroup)
        {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * Arms the expiry at endTime, set by a subclass that learns its length while playing.
     */
    public void scheduleExpiry()
    {
        this.expiryTick = this.endTime;
        this.mainHandler.removeCallbacks(this.expireRunnable);
        if (!this.skipExpiry)
        {
            this.mainHandler.postAtTime(this.expireRunnable, this.endTime);
        }
    }

    /**
     * Reports the widget as started for proof of play.
     */
    public void onPlaybackStarted()
    {
        if (this.region == null || this.region.layout == null)
        {
            return;
        }
        this.statOpen = true;
        EventBus.getDefault().post(playbackEvent("widget_start"));
    }

    public void onInit()
    {
        this.initialised = true;
    }

    /**
     * Gives up on a widget that cannot play: its view is taken away and the widget expires.
     */
    public void cleanUp()
    {
        this.mainHandler.post(this::onViewDestroyed);
        this.mainHandler.post(this.expireRunnable);
    }

    /**
     * Fades or flies the view in when the widget has an entry transition.
     */
    public void transitionIn()
    {
        View view = getView();
        if (view == null || !this.options.hasOption("transIn"))
        {
            return;
        }
        try
        {
            this.options.createTransition(this.activity, view, new Bounds(this.offsetTop, this.offsetLeft, this.width, this.height), "transIn", "transInDuration", "transInDirection").start();
        }
        catch (Exception e)
        {
            LogManager.getLogger("XFA:Media").debug("transitionIn: %s, e = %s", describe(), e.getMessage());
        }
    }

    /**
     * "layoutInstanceId_regionId_widgetId", the tag the scene uses to tell whose view this is.
     */
    public String viewTag()
    {
        Layout layout = this.region == null ? null : this.region.layout;
        return (layout == null ? 0 : layout.instanceId) + "_" + (this.region == null ? "" : this.region.regionId) + "_" + this.name;
    }

    private PlaybackStateEvent playbackEvent(String eventType)
    {
        Layout layout = this.region.layout;
        // Only widgets from the CMS (numeric ids) are uploaded; the background, the notice and
        // widgets or layouts with stats switched off are recorded but not sent.
        boolean upload = layout.enableStat
                && !"0".equals(this.options.get("enableStat"))
                && !TextUtils.isEmpty(this.name) && TextUtils.isDigitsOnly(this.name);
        PlaybackStateEvent event = new PlaybackStateEvent(eventType, upload);
        event.key = "W" + layout.instanceId + "_" + this.name;
        event.layoutId = layout.layoutId;
        event.scheduleId = layout.layoutSpec.scheduleId;
        event.widgetId = this.name;
        return event;
    }
}
