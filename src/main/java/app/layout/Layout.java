/*
 * Represents one scheduled layout on screen, from building it to tearing it down. construct()
 * either wraps a single requested ad in one full-size region or parses the layout XML file into
 * scaled regions, an optional drawer, a background image region and actions. canRun() then checks
 * that every region has runnable media. start() posts a layout_start event, paints the background
 * and starts the regions. Regions report back through notifyRegionExpired, which can post a
 * SplashRequest and tells the caller whether to hold its widget. stop() posts layout_end, records
 * the seconds played and stops the regions, and destroy() queues teardown on the UI thread. The
 * stopping and destroyed flags are read and written under lock from several threads. showWidget,
 * previousRegionView, changeRegionView and resize act on regions matched by id or sync key.
 */
package app.layout;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.AbsoluteLayout;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import androidx.emoji2.text.p_2;
import app.actions.Action;
import app.actions.ActionFactory;
import app.commands.CommandTask;
import de.greenrobot.event.EventBus;
import app.events.PlaybackStateEvent;
import app.events.SplashRequest;
import app.flow.FlowSignal;
import app.geo.GeoUtils;
import app.geometry.Bounds;
import data.LogEntry;
import app.media.ImageMedia;
import app.media.JsResultCallback;
import app.media.Media;
import app.media.MediaOptions;
import app.media.ShellCommandMedia;
import app.media.TextMedia;
import app.media.WebViewMedia;
import app.runnables.ActionRunnable;
import app.sorting.KeyComparator;
import uk.org.galrivio.adspace.AdSpace;
import uk.org.galrivio.command.Command;
import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.DispatchTask;
import uk.org.galrivio.xmds.Dispatcher;
import uk.org.galrivio.xmds.Configuration;

public final class Layout
{
    /**
     * Passed unchanged into every Region and Media this class creates; start() sets the layout
     * background colour on its d member viewed as an AbsoluteLayout.
     */
    public final p_2 containerHolder;
    /**
     * Area the layout must fit into; calculateScale fits the design size into it, and resize
     * replaces it before rescaling.
     */
    public Bounds size;
    /**
     * Schedule entry this layout was built from; its isAdSpace, isOverlay, tag, scheduleId and
     * maxPlaysPerHour steer construct, start, stop and expiry handling.
     */
    public final ScheduleItem layoutSpec;
    /**
     * Random value from 20 to 10019 (nextInt(10000) yields 0..9999, plus 20), printed by
     * describe() so log lines and event keys can tell two instances of the same layoutId apart.
     */
    public final int instanceId;
    public Player player;
    public final int layoutId;
    /**
     * Name of the layout file opened by construct; the value "0.xlf" turns on the splash-only
     * rules there.
     */
    public String layoutFile;
    /**
     * Monitor guarding stopping and destroyed, and the region scans in notifyRegionExpired and
     * hasActiveRegion.
     */
    public final Object lock = new Object();
    /**
     * Raw list of Action objects gathered from the layout element, the drawer and each region,
     * sorted with KeyComparator(12) at the end of construct; showWidget rewrites the bounds of
     * matching entries.
     */
    public final ArrayList actions = new ArrayList();
    public boolean stopping = false;
    public boolean destroyed = false;
    public boolean constructed = false;
    /**
     * Hold the design width and height from the XML until calculateScale replaces them with the
     * scaled pixel size.
     */
    public int width = 0;
    public int height = 0;
    /**
     * Position of the scaled layout's top-left corner inside size, including size.top and
     * size.left; region offsets are absolute because they add these.
     */
    public int offsetTop = 0;
    public int offsetLeft = 0;
    public String backgroundColour;
    public String background;
    /**
     * Factor applied to design coordinates; after resize it holds the factor of that resize rather
     * than the total one.
     */
    public double scale = 1.0;
    public long lastModified = 0L;
    /**
     * Set by start and cleared by stop, so a null value tells stop that no layout_end event is
     * pending.
     */
    public LocalDateTime startTime;
    /**
     * Keeps the SplashRequest to at most one per run; start() resets it.
     */
    public boolean expiredRaised = false;
    public ArrayList<Region> regions = new ArrayList<>();
    /**
     * Region built from the first drawer element, if any; showWidget and executeShellCommand look
     * up widgets in it by id. It is not added to regions, so the loops over regions do not reach
     * it.
     */
    public Region drawer;
    /**
     * Copied into every PlaybackStateEvent; construct clears it for ad space, for enableStat="0"
     * and for the splash file.
     */
    public boolean enableStat = true;
    /**
     * Layout zindex attribute, or -1 when it is missing or not an integer; used as the z-order of
     * the background region.
     */
    public int zIndex = 0;

    /**
     * Only copies fields from the schedule item; construct() must run before start() because it
     * fills regions and sets backgroundColour, which start() reads.
     */
    public Layout(Player player, Bounds size, ScheduleItem layout, p_2 containerHolder) {
        this.instanceId = (new Random()).nextInt(10000) + 20;
        this.player = player;
        this.size = size;
        this.layoutId = layout.layoutId;
        this.layoutFile = layout.fileName;
        this.layoutSpec = layout;
        this.containerHolder = containerHolder;
    }

    public void start() {
        LogManager.getLogger("XFA:Layout").info("start: %s", this.describe());
        this.expiredRaised = false;
        this.startTime = new LocalDateTime();
        // The key "L" plus describe() matches the one stop() uses for layout_end, pairing the two
        // events for one instance.
        PlaybackStateEvent event = new PlaybackStateEvent("layout_start", this.enableStat);
        event.key = "L" + this.describe();
        event.scheduleId = this.layoutSpec.scheduleId;
        event.layoutId = this.layoutId;
        event.maxPlays = this.layoutSpec.maxPlaysPerHour;
        EventBus.getDefault().post(event);
        // Clears stopping so that a later stop() acts, since stop() returns early while the flag
        // is set.
        this.setStopping(false);
        LogManager.getLogger("XFA:Layout").info("setBackgroundColour: %s", this.describe());

        // Only non-overlay layouts paint the container background; notifyRegionExpired logs
        // isOverlay as the overlay flag.
        if (!this.layoutSpec.isOverlay && !this.backgroundColour.equals("")) {
            int colourInt;

            try {
                // A four-character value such as "#abc" becomes "#aabbcc", a seven-character form
                // that Color.parseColor accepts.
                if (this.backgroundColour.length() == 4) {
                    this.backgroundColour = this.backgroundColour.replaceAll("([0-9a-fA-F])", "$1$1");
                }

                // Color.parseColor throws IllegalArgumentException on a value it does not
                // recognise, which the catch below turns into a report and a black background.
                colourInt = Color.parseColor(this.backgroundColour);
            } catch (Exception e) {
                Dispatcher.report(new LogEntry(this.player.getApplicationContext(), "start", e.getMessage()), true);
                // Falls back to opaque black when the colour cannot be parsed.
                colourInt = Color.BLACK;
            }

            ((AbsoluteLayout)this.containerHolder.d).setBackgroundColor(colourInt);
        }

        // Each region is marked active before its start call, so hasActiveRegion sees it while it
        // runs.
        Iterator iterator = this.regions.iterator();

        while (iterator.hasNext()) {
            Region region = (Region)iterator.next();
            region.active = true;
            LogManager.getLogger("XFA:Region").info("start: %s, view index is %s", region.getName(), region.order);
            region.start(true);
            if (region.media.size() > 1) {
                region.showMedia(region.mediaIndex + 1, 0L, false);
            }
        }

        // Only non-overlay layouts send the status update, so an overlay never replaces the
        // reported current layout id.
        if (Configuration.sendCurrentLayoutAsStatusUpdate && !this.layoutSpec.isOverlay) {
            Dispatcher.submit(new DispatchTask(this.player.getApplicationContext(), "currentLayoutId", this.layoutId + ""));
        }

    }

    /**
     * Returns without doing anything while a stop is in progress or after destroy, so repeated
     * calls are harmless until start() clears stopping; withTransAwayCmd is passed to each region.
     */
    public void stop(boolean withTransAwayCmd) {
        LogManager.getLogger("XFA:Layout").debug("stop: layoutId: %s, display manager stopping: %s, layout stopping: %s", this.describe(), withTransAwayCmd, this.isStopping());
        if (this.isStopping()) {
            LogManager.getLogger("XFA:Layout").debug("stop: Already stopping for %s", this.describe());
        } else if (this.isDestroyed()) {
            LogManager.getLogger("XFA:Layout").debug("stop: Already stopped and destroyed for %s", this.describe());
        } else {
            this.setStopping(true);
            int duration = 0;
            if (this.startTime != null) {
                LocalDateTime end = new LocalDateTime();
                // Joda counts whole seconds, so a run from 10:00:00.8 to 10:00:05.2 records 4.
                duration = Seconds.secondsBetween(this.startTime, end).getSeconds();
                this.startTime = null;
                PlaybackStateEvent event = new PlaybackStateEvent("layout_end", this.enableStat);
                event.key = "L" + this.describe();
                event.scheduleId = this.layoutSpec.scheduleId;
                event.layoutId = this.layoutId;
                event.maxPlays = this.layoutSpec.maxPlaysPerHour;
                EventBus.getDefault().post(event);
            }

            // Written even when startTime was already null, in which case the stored duration for
            // this layoutId is 0.
            DurationStore.getInstance(this.player.getApplicationContext()).layoutDurations.put(this.layoutId, duration);

            if (this.regions != null) {
                Iterator iterator = this.regions.iterator();

                while (iterator.hasNext()) {
                    Region region = (Region)iterator.next();

                    // A failing region is reset and the loop continues, so one bad region does not
                    // leave the others running.
                    try {
                        region.stop(withTransAwayCmd);
                    } catch (Exception e) {
                        LogManager.getLogger("XFA:Layout").debug("stop: Exception stopping region: %s", e.getMessage());
                        region.reset();
                    }
                }

            } else {
                LogManager.getLogger("XFA:Layout").info("stop: %s. Regions null, this is odd.", this.describe());
            }
        }
    }

    /**
     * Without a player the destroyed flag is set directly under lock and stopping is cleared;
     * otherwise the work is queued on the UI thread through ActionRunnable, and this method does
     * not set destroyed on that path.
     */
    public void destroy() {
        LogManager.getLogger("XFA:Layout").debug("destroy: %s", this.describe());
        Activity activity = this.player;
        if (activity == null) {
            LogManager.getLogger("XFA:Layout").info("destroy: %s, player null.", this.describe());
            this.setStopping(false);
            synchronized (this.lock) {
                this.destroyed = true;
                return;
            }
        }
        activity.runOnUiThread(new ActionRunnable(this, 23));
    }

    /**
     * Releases every media item of every region in regions, skipping regions whose media list is
     * null.
     */
    public void releaseAllMedia() {
        if (this.regions != null) {
            for (Region region : this.regions) {
                ArrayList<Media> media = region.media;
                if (media != null) {
                    for (Media item : media) {
                        item.release();
                    }
                }
            }
        }
    }

    /**
     * Only the current media of each region is notified, and only when it is a web view whose
     * WebView exists.
     */
    public void notifyWidgets(String data) {
        LogManager.getLogger("XFA:Layout").info("notifyWidgets: %s", data);
        Iterator iterator = this.regions.iterator();

        while (iterator.hasNext()) {
            Region region = (Region)iterator.next();
            Media media = region.getCurrentMedia();
            if (media.isWebView) {
                WebViewMedia webview = (WebViewMedia)media;
                LogManager.getLogger("XFA:WebView").info("xiboIcNotify: %s", data);
                if (webview.webView != null) {
                    // Pass the data as an escaped JavaScript string literal
                    String js = "if (typeof xiboIC !== 'undefined') {xiboIC.notifyData(" + JSONObject.quote(data) + ");}";
                    webview.webView.evaluateJavascript(js, new JsResultCallback(webview, 1));
                }
            }
        }

    }

    /**
     * Called when the region with regionId finishes and judges only the other regions, matched
     * case-insensitively. "Expired" means every other region is done. "Nearly expired" means every
     * other region is on its last media or has a pending widget, and its current media ends within
     * 1500 ms. With no other regions both stay true. The return value tells the caller to hold its
     * widget.
     */
    public Boolean notifyRegionExpired(String regionId) {
        boolean isHoldWidget = false;
        synchronized(this.lock) {
            boolean isAllRegionsExpired = true;
            boolean isAllRegionsNearlyExpired = true;

            for (Region region : this.regions) {
                if (!region.regionId.equalsIgnoreCase(regionId)) {
                    if (!region.done) {
                        isAllRegionsExpired = false;
                    }

                    // At the last item when mediaIndex is at least size minus one, for example
                    // index 2 of 3 items.
                    boolean isNearlyExpired = region.pendingWidget != null || region.mediaIndex >= region.media.size() - 1;
                    if (isNearlyExpired) {
                        long expiryTick = region.getCurrentMedia().expiryTick;
                        long now = SystemClock.uptimeMillis();
                        long remaining = expiryTick - now;
                        // With expiryTick 10000 and now 9000, remaining is 1000 and 1000 - 1500 <
                        // 0 counts as nearly expired; with 2000 remaining it does not.
                        isNearlyExpired = remaining - 1500L < 0L;
                        LogManager.getLogger("XFA:Region").info("isNearlyExpired: %s, result: %s, remaining: %s", region.getName(), isNearlyExpired, remaining);
                        if (!isNearlyExpired) {
                            isAllRegionsNearlyExpired = false;
                        }
                    } else {
                        isAllRegionsNearlyExpired = false;
                    }
                }
            }

            LogManager.getLogger("XFA:Layout").info("notifyRegionExpired: %s, regionId: %s, isAllRegionsExpired: %s, isAllRegionsNearlyExpired: %s, isOverlay: %s", this.describe(), regionId, isAllRegionsExpired, isAllRegionsNearlyExpired, this.layoutSpec.isOverlay);
            boolean isFulfilled = true;
            // A tag of "0" marks a plain layout; any other tag asks the schedule manager whether
            // the action's condition is met.
            if (!this.layoutSpec.tag.equals("0")) {
                isFulfilled = this.player.scheduleManager.isLayoutActionFulfilled(this.layoutSpec);
                LogManager.getLogger("XFA:Layout").info("notifyRegionExpired: %s, this is an action: %s. Is fulfilled %s.", this.describe(), this.layoutSpec.tag, isFulfilled);
            }

            // hasActiveRegion takes lock again, which Java's reentrant monitors allow from this
            // same thread.
            if (isFulfilled && isAllRegionsExpired && this.hasActiveRegion() && !this.isStopping()) {
                if (!this.expiredRaised) {
                    this.expiredRaised = true;
                    LogManager.getLogger("XFA:Layout").info("notifyRegionExpired: %s, raising layout expired event.", this.describe());
                    EventBus.getDefault().post(new SplashRequest(this.layoutId, this.layoutSpec, this.describe()));
                } else {
                    LogManager.getLogger("XFA:Layout").info("notifyRegionExpired: %s, layout expired event already raised previously.", this.describe());
                }
            } else {
                LogManager.getLogger("XFA:Layout").info("notifyRegionExpired: %s, layout still active.", this.describe());
            }

            // Overlays never hold the widget; other layouts do once the action is fulfilled and
            // the rest are finished or about to finish.
            if (!this.layoutSpec.isOverlay && (isAllRegionsExpired || isAllRegionsNearlyExpired) && isFulfilled) {
                isHoldWidget = true;
            }

            LogManager.getLogger("XFA:Layout").info("notifyRegionExpired: %s, isHoldWidget: %s", this.describe(), isHoldWidget);
        }
        return isHoldWidget;
    }

    /**
     * The accessors go through lock so that a flag written on one thread is seen on another.
     */
    public boolean isStopping() {
        synchronized(this.lock) {
            return this.stopping;
        }
    }

    public void setStopping(boolean stopping) {
        synchronized(this.lock) {
            this.stopping = stopping;
        }
    }

    public boolean isDestroyed() {
        synchronized(this.lock) {
            return this.destroyed;
        }
    }

    /**
     * Returns false once destroyed or when there are no regions, otherwise true if any region has
     * active set; the scan does not stop at the first match.
     */
    public boolean hasActiveRegion() {
        boolean hasActive;
        synchronized(this.lock) {
            if (this.destroyed) {
                return false;
            }

            boolean result = false;
            if (this.regions != null) {
                Iterator iterator = this.regions.iterator();

                while(iterator.hasNext()) {
                    Region region = (Region)iterator.next();
                    if (region.active) {
                        result = true;
                    }
                }
            }

            hasActive = result;
        }

        return hasActive;
    }

    /**
     * Swaps the drawer widget widgetId into the first region whose id string equals regionId, and
     * does nothing when the widget is unknown, no region matches or the widget is already current.
     */
    public void showWidget(int regionId, int widgetId) {
        Media newMedia = this.drawer.findMedia(widgetId);
        if (newMedia != null) {
            Iterator iterator = this.regions.iterator();

            Region region;
            do {
                if (!iterator.hasNext()) {
                    return;
                }

                region = (Region)iterator.next();
            } while(!region.regionId.equals(regionId + ""));

            try {
                LogManager.getLogger("XFA:Region").info("showWidget: %s. widgetId: %s", region.getName(), newMedia.name);
                Media existingMedia = region.getCurrentMedia();
                if (existingMedia.name.equals(newMedia.name)) {
                    LogManager.getLogger("XFA:Region").info("showWidget: %s. widget already showing, ignoring.", region.getName(), newMedia.name);
                    return;
                }

                // The widget takes the target region's bounds before it is set as pending and
                // shown there.
                newMedia.region = region;
                Bounds bounds = region.getBounds();
                newMedia.width = bounds.width;
                newMedia.height = bounds.height;
                newMedia.offsetTop = bounds.top;
                newMedia.offsetLeft = bounds.left;
                region.setWidget(newMedia);
                region.pendingWidget = newMedia;
                // The old widget is stopped only if it is not already stopping, so stop() is not
                // called twice on it.
                if (existingMedia.isStopping()) {
                    LogManager.getLogger("XFA:Region").debug("showWidget: %s. existing widget already stopping: %s", region.getName(), existingMedia.name);
                } else {
                    LogManager.getLogger("XFA:Region").info("showWidget: %s. stopping widgetId: %s", region.getName(), existingMedia.name);
                    existingMedia.stop();
                }

                region.showMedia(region.mediaIndex, 0L, false);
                (new Handler()).postDelayed(new device.control2.ActionRunnable(3), 200L);
            } catch (Exception e) {
                // On any failure the method returns here, leaving the action bounds below
                // unchanged.
                LogManager.getLogger("XFA:Region").error("showWidget: failed to show widgetId %s, e = %s", newMedia.name, e.getMessage());
                return;
            }

            Iterator actionIterator = this.actions.iterator();

            // Active actions aimed at this widget get the bounds of the region now showing it.
            while(actionIterator.hasNext()) {
                Action xiboAction = (Action)actionIterator.next();
                if (xiboAction.active && xiboAction.target.equals("widget") && xiboAction.targetId == widgetId) {
                    xiboAction.bounds = region.getBounds();
                }
            }
        }
    }

    /**
     * Adds duration to the current media of every matching region; for example 30 plus 15 gives
     * 45, and a negative value shortens it.
     */
    public void extendWidgetDuration(int regionId, int duration) {
        Iterator iterator = this.regions.iterator();

        while(iterator.hasNext()) {
            Region region = (Region)iterator.next();
            if (region.regionId.equals(regionId + "")) {
                Media media = region.getCurrentMedia();
                media.setDuration(media.duration + duration);
            }
        }

    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called on a thread that
     * has one.
     */
    public void restartRegion(int regionId) {
        Iterator iterator = this.regions.iterator();

        while(iterator.hasNext()) {
            Region region = (Region)iterator.next();
            if (region.regionId.equals(regionId + "")) {
                (new Handler()).post(region.nextRunnable);
            }
        }

    }

    /**
     * Handles every region whose id matches, since the outer loop keeps scanning after each one.
     */
    public void previousRegionView(int regionId) {
        Iterator iterator = this.regions.iterator();

        while(true) {
            Region region;
            do {
                if (!iterator.hasNext()) {
                    return;
                }

                region = (Region)iterator.next();
            } while(!region.regionId.equals(regionId + ""));

            // A region with at most one media is restarted through nextRunnable instead of
            // stepping back.
            if (region.mediaCount <= 1) {
                (new Handler()).post(region.nextRunnable);
            } else {
                // Stepping back from index 0 wraps to the last item, for example to index 3 when
                // there are 4 media.
                int previousIndex = region.mediaIndex - 1;
                if (previousIndex < 0) {
                    previousIndex = region.media.size() - 1;
                }

                region.setSequence(previousIndex, 0L, 0L);
            }
        }
    }

    /**
     * Runs only drawer widgets of type "shellcommand" that have a non-null command field; the log
     * line prints getCommand() while the task is built from command.
     */
    public void executeShellCommand(int widgetId) {
        Media media = this.drawer.findMedia(widgetId);
        if (media != null && media.type.equals("shellcommand")) {
            ShellCommandMedia shellCommandMedia = (ShellCommandMedia)media;
            LogManager.getLogger("XFA:ShellCommand").info("executeCommand: %s", shellCommandMedia.getCommand());
            if (shellCommandMedia.command != null) {
                Dispatcher.runCommand(new CommandTask(this.player, 0, new Command(shellCommandMedia.command)));
            }
        } else {
            LogManager.getLogger("XFA:Layout").debug("executeWidget: not a shell command, widgetId: %s", widgetId);
        }

    }

    /**
     * Ad space builds one full-size black region named "axe" around a requested ad with stats off.
     * Otherwise the XML is parsed, scaled and turned into regions, and at least one region element
     * is required. A FlowSignal is rethrown as is. Any other failure invalidates the stored file
     * in DurationStore and becomes a generic "Unable to create layout" exception, with constructed
     * left false in both cases.
     */
    public void construct() throws Exception {
        try {
            if (this.layoutSpec.isAdSpace) {
                this.width = this.size.width;
                this.height = this.size.height;
                this.backgroundColour = "#000000";
                this.enableStat = false;
                AdSpace ad = this.player.scheduleManager.getAdspaceManager().requestAd(null, this.width, this.height, false);
                Region region = new Region(this.player, this.containerHolder);
                region.init(this, "axe", this.width, this.height, this.offsetTop, this.offsetLeft, 0);
                Media adMedia = Media.fromAdSpace(this.player, this.containerHolder, region, ad);

                region.addMedia(adMedia);
                this.regions.add(region);
                this.constructed = true;
            } else {
                // Records the layout file's modification time before parsing.
                this.lastModified = DurationStore.getFile(this.player, this.layoutFile).lastModified();
                DurationStore.getInstance(this.player);
                FileInputStream layoutStream = DurationStore.openFile(this.player, this.layoutFile);
                InputSource inputSource = new InputSource(layoutStream);
                DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
                try {
                    // Do not resolve external entities from the layout file
                    docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (ParserConfigurationException e) {
                    // The parser does not support these features
                }
                DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
                Document doc;
                try {
                    doc = docBuilder.parse(inputSource);
                } finally {
                    // Closed in finally, so the stream is released whether parsing succeeds or
                    // throws.
                    layoutStream.close();
                }
                Element layoutEl = doc.getDocumentElement();
                // A missing or non-integer width or height throws NumberFormatException, which the
                // outer handler turns into an invalidated file.
                this.width = Integer.parseInt(layoutEl.getAttribute("width"));
                this.height = Integer.parseInt(layoutEl.getAttribute("height"));
                this.backgroundColour = layoutEl.getAttribute("bgcolor");
                this.background = layoutEl.getAttribute("background");

                try {
                    this.zIndex = Integer.parseInt(layoutEl.getAttribute("zindex"));
                } catch (Exception e) {
                    this.zIndex = -1;
                }

                LogManager.getLogger("XFA:Layout").info("constructFromFile: %s, size: %s", this.describe(), this.size.describe());
                // Must run before the background, actions and regions are built, since they all
                // use the scaled width, height, offsets and scale.
                this.calculateScale();
                // Stats are switched off only by the exact value "0".
                if (layoutEl.hasAttribute("enableStat") && layoutEl.getAttribute("enableStat").equals("0")) {
                    this.enableStat = false;
                }

                if (this.backgroundColour.equals("")) {
                    this.backgroundColour = "#000000";
                }

                // The splash layout "0.xlf" never records stats and takes its background from
                // Configuration.splashScreenReplacement when that is set.
                if (this.layoutFile.equals("0.xlf")) {
                    this.enableStat = false;
                    if (!Configuration.splashScreenReplacement.equals("")) {
                        this.background = Configuration.splashScreenReplacement;
                    }
                }

                // The background image becomes its own region at the layout's zIndex, built before
                // any content region.
                if (!this.background.equals("")) {
                    this.addBackground(this.zIndex);
                }

                try {
                    // A failure parsing layout actions is logged and construction carries on
                    // without them.
                    this.actions.addAll(ActionFactory.parse(GeoUtils.readActions(layoutEl), this.offsetTop, this.offsetLeft, this.width, this.height, this.scale, false));
                } catch (Exception e) {
                    LogManager.getLogger("XFA:Layout").debug("constructFromFile: unable to parse layout actions, e = %s", e.getMessage());
                }

                NodeList drawers;
                try {
                    // Only the first drawer element is used; it is loaded with zero size and
                    // offsets, and its actions join the layout's list.
                    drawers = doc.getElementsByTagName("drawer");
                    if (drawers.getLength() > 0 && drawers.item(0) instanceof Element) {
                        Element drawerEl = (Element)drawers.item(0);
                        this.drawer = new Region(this.player, this.containerHolder);
                        this.drawer.isDrawer = true;
                        this.drawer.load(this, drawerEl.getAttribute("id"), 0, 0, 0, 0, 0, drawerEl.getElementsByTagName("media"), drawerEl.getElementsByTagName("options"), 0, 0, drawerEl.getAttribute("id"));
                        this.actions.addAll(this.drawer.actions);
                    }
                } catch (Exception e) {
                    LogManager.getLogger("XFA:Layout").debug("constructFromFile: unable to parse drawer, e = %s", e.getMessage());
                }

                // An empty result throws here and ends in the generic failure, so a layout without
                // regions never counts as constructed.
                NodeList regionNodes = doc.getElementsByTagName("region");
                if (regionNodes.getLength() == 0) {
                    throw new Exception("Unable to create Layout without any Regions");
                } else {
                    int highestZIndex = 0;

                    for(int i = 0; i < regionNodes.getLength(); ++i) {
                        // A positive maxRegionCount caps loading: with a cap of 4 and 6 regions,
                        // index 4 gives 5 > 4 and stops after the first four. Zero or a negative
                        // value means no cap.
                        if (Configuration.maxRegionCount > 0 && i + 1 > Configuration.maxRegionCount) {
                            LogManager.getLogger("XFA:Layout").error("Layout %s has more Regions [%s] than the maximum allowed by this Player [%s].", this.layoutId, i + 1, Configuration.maxRegionCount);
                            break;
                        }

                        Node node = regionNodes.item(i);
                        if (node instanceof Element) {
                            Element regionEl = (Element)node;
                            // Sizes and positions are scaled then floored; width 960 at scale 0.5
                            // gives 480.
                            int regionWidth = (int)Math.floor(Double.parseDouble(regionEl.getAttribute("width")) * this.scale);
                            int regionHeight = (int)Math.floor(Double.parseDouble(regionEl.getAttribute("height")) * this.scale);
                            int regionTop = (int)Math.floor(Double.parseDouble(regionEl.getAttribute("top")) * this.scale);
                            int regionLeft = (int)Math.floor(Double.parseDouble(regionEl.getAttribute("left")) * this.scale);
                            int regionWidthOriginal = (int)Math.floor(Double.parseDouble(regionEl.getAttribute("width")));
                            int regionHeightOriginal = (int)Math.floor(Double.parseDouble(regionEl.getAttribute("height")));
                            // A size that floors to zero, such as width 1 at scale 0.5, becomes 10
                            // for both the scaled and the original value.
                            if (regionWidth == 0) {
                                regionWidth = regionWidthOriginal = 10;
                            }

                            if (regionHeight == 0) {
                                regionHeight = regionHeightOriginal = 10;
                            }

                            int zIndex;
                            try {
                                zIndex = Integer.parseInt(regionEl.getAttribute("zindex"));
                            } catch (Exception e) {
                                // A missing or invalid zindex takes one above the highest seen so
                                // far, so the first such region gets 1, or 4 after a region with
                                // zindex 3.
                                zIndex = highestZIndex + 1;
                            }

                            highestZIndex = Math.max(zIndex, highestZIndex);
                            Region region = new Region(this.player, this.containerHolder);

                            // Region offsets add the layout offsets, making them absolute within
                            // the container.
                            region.load(this, regionEl.getAttribute("id"), regionWidth, regionHeight, this.offsetTop + regionTop, this.offsetLeft + regionLeft, zIndex, regionEl.getElementsByTagName("media"), regionEl.getElementsByTagName("options"), regionWidthOriginal, regionHeightOriginal, regionEl.getAttribute("syncKey"));

                            try {
                                // A failure parsing a region's actions is logged and skipped, but
                                // the region is still added.
                                this.actions.addAll(ActionFactory.parse(GeoUtils.readActions(regionEl), this.offsetTop + regionTop, this.offsetLeft + regionLeft, regionWidth, regionHeight, this.scale, false));
                                this.actions.addAll(region.actions);
                            } catch (Exception e) {
                                LogManager.getLogger("XFA:Layout").debug("constructFromFile: unable to parse actions from region, e: %s", e.getMessage());
                            }

                            this.regions.add(region);
                        }
                    }

                    // The splash layout gets a notice region above every loaded region when
                    // AppState reports licence state 3.
                    if (this.layoutFile.equals("0.xlf") && AppState.getLicenceState(this.player) == 3) {
                        this.addNotice(highestZIndex + 1);
                    }

                    // Both lists are sorted before order is assigned, so order and the calls to
                    // initialise follow the sorted region sequence.
                    Collections.sort(this.actions, new KeyComparator(12));
                    Collections.sort(this.regions, new KeyComparator(13));
                    int order = 0;
                    Iterator iterator = this.regions.iterator();

                    while(iterator.hasNext()) {
                        Region region = (Region)iterator.next();
                        region.order = order;
                        region.initialise();
                        ++order;
                    }

                    this.constructed = true;
                }
            }
        } catch (FlowSignal flowSignal) {
            this.constructed = false;
            throw flowSignal;
        } catch (Exception e) {
            LogManager.getLogger("XFA:Layout").error("constructFromFile: Construct Layout %s, e = %s", this.describe(), e.getMessage());
            DurationStore.getInstance(this.player).invalidate(this.layoutFile);
            this.constructed = false;
            throw new Exception("Unable to create layout");
        }
    }

    /**
     * Adds a full-width band 100 px tall whose top is offsetTop + height/2 - 100, so its lower
     * edge sits on the vertical centre; with offsetTop 0 and height 1080 it spans 440 to 540.
     */
    public void addNotice(int maxZIndex) {
        Region notice = new Region(this.player, this.containerHolder);
        notice.init(this, "notice", this.width, 100, this.offsetTop + this.height / 2 - 100, this.offsetLeft, maxZIndex);
        MediaOptions options = new MediaOptions();
        options.put("scaleFactor", this.scale + "");
        options.put("originalWidth", this.width + "");
        options.put("originalHeight", this.height + "");
        options.put("text", "<div style='text-align: center; font-size: 50px; color: #FFF'>This Player is not licenced. Please contact your provider for instructions.</div>");
        Media adMedia = new TextMedia(2);
        adMedia.activity = this.player;
        adMedia.holder = this.containerHolder;
        adMedia.setup(notice, "notice", "text", this.width, 100, this.offsetTop + this.height / 2 - 100, this.offsetLeft, 30, false, options);
        notice.addMedia(adMedia);
        this.regions.add(notice);
    }

    /**
     * Fits the design size into size while keeping its aspect ratio and centres it. A 1920x1080
     * layout in a 1920x1200 area gets scale min(1.0, 1.11) = 1.0 and a top margin of 120/2 = 60. A
     * zero target width or height gives scale 0, which is replaced by 1.0.
     */
    public void calculateScale() {
        this.scale = Math.min((double)this.size.width / (double)this.width, (double)this.size.height / (double)this.height);
        if (this.scale == 0.0) {
            this.scale = 1.0;
        }

        // The casts truncate, so a scaled size can fall up to one pixel short.
        this.width = (int)((double)this.width * this.scale);
        this.height = (int)((double)this.height * this.scale);
        int x = 0;
        int y = 0;

        // Centre the scaled layout within the available bounds
        try {
            x = Math.abs(this.size.width - this.width);
            y = Math.abs(this.size.height - this.height);
            if (x != 0) {
                x /= 2;
            }

            if (y != 0) {
                y /= 2;
            }
        } catch (Exception e) {
            x = 0;
            y = 0;
        }

        // The centring margin is added to the area's own origin, so layouts placed away from 0,0
        // stay inside their area.
        this.offsetTop = y + this.size.top;
        this.offsetLeft = x + this.size.left;
    }

    /**
     * Adds a region covering the whole scaled layout whose single image media shows background
     * stretched to fit, at the given z-order.
     */
    public void addBackground(int zIndex) {
        Region bgRegion = new Region(this.player, this.containerHolder);
        bgRegion.init(this, "background", this.width, this.height, this.offsetTop, this.offsetLeft, zIndex);
        MediaOptions options = new MediaOptions();
        options.put("uri", this.background);
        options.put("scaleType", "stretch");
        Media bgMedia = new ImageMedia();
        bgMedia.activity = this.player;
        bgMedia.holder = this.containerHolder;
        bgMedia.setup(bgRegion, "background", "image", this.width, this.height, this.offsetTop, this.offsetLeft, 1, false, options);
        bgRegion.addMedia(bgMedia);
        this.regions.add(bgRegion);
    }

    /**
     * Only active regions are raised; a failure in one region is logged and the others are still
     * raised.
     */
    public void bringRegionsToFront() {
        if (this.regions != null) {
            Iterator iterator = this.regions.iterator();

            while(iterator.hasNext()) {
                Region region = (Region)iterator.next();
                if (region.active) {
                    LogManager.getLogger("XFA:Region").info("bringToFront: %s", region.getName());

                    try {
                        Media media = region.getCurrentMedia();
                        if (media.hasView()) {
                            media.getView().bringToFront();
                        }

                        if (region.background != null && region.background.hasView()) {
                            region.background.getView().bringToFront();
                        }
                    } catch (Exception e) {
                        LogManager.getLogger("XFA:Region").debug("bringToFront: %s, e: %s", region.getName(), e.getMessage());
                    }
                }
            }

        }
    }

    /**
     * Steps the region whose syncKey option, or its regionId when that option is absent, equals
     * syncKey to sequence at tick. Only the first match is changed because the loop breaks after
     * it.
     */
    public void changeRegionView(int sequence, long tick, long videoPauseTick, String syncKey) {
        // Ticks are shifted by the player's clock offset
        tick += Xibo.clockOffset;
        videoPauseTick += Xibo.clockOffset;
        // The delay until the shifted tick is computed only for the log line.
        long delay = tick - SystemClock.uptimeMillis();
        LogManager.getLogger("XFA:Layout").info("changeRegionToSequence: regionSyncKey: %s, sequence: %s, tick: %s, videoPauseTick: %s, delay: %s", syncKey, sequence, tick, videoPauseTick, delay);
        Iterator iterator = this.regions.iterator();

        while(iterator.hasNext()) {
            Region region = (Region)iterator.next();
            if (region.options.getOrDefault("syncKey", region.regionId).equals(syncKey)) {
                LogManager.getLogger("XFA:Region").info("setExpiryDelay: %s, delay: %s", region.getName(), true);
                Iterator mediaIterator = region.media.iterator();

                while(mediaIterator.hasNext()) {
                    Media media = (Media)mediaIterator.next();
                    // Every media in the region is set to skip expiry before the sequence change.
                    media.skipExpiry = true;
                }

                region.setSequence(sequence, tick, videoPauseTick);
                break;
            }
        }

    }

    public void resize(Bounds newBounds) {
        this.size = newBounds;
        // calculateScale() scales from the current, already scaled size, so afterwards this.scale is
        // the factor of this resize; each region keeps its own bounds, scaled about the layout origin.
        int oldTop = this.offsetTop;
        int oldLeft = this.offsetLeft;
        this.calculateScale();
        Iterator iterator = this.regions.iterator();

        while(iterator.hasNext()) {
            Region region = (Region)iterator.next();
            // A region at offsetLeft 100 and 200 wide, with old layout left 0 and scale 0.5,
            // becomes 100 wide at the new layout left plus 50; the casts truncate.
            int width = (int) (region.width * this.scale);
            int height = (int) (region.height * this.scale);
            int offsetTop = this.offsetTop + (int) ((region.offsetTop - oldTop) * this.scale);
            int offsetLeft = this.offsetLeft + (int) ((region.offsetLeft - oldLeft) * this.scale);
            region.width = width;
            region.height = height;
            region.offsetTop = offsetTop;
            region.offsetLeft = offsetLeft;

            try {
                Iterator mediaIterator = region.media.iterator();

                while(mediaIterator.hasNext()) {
                    Media media = (Media)mediaIterator.next();
                    // All media in the region take the region's new bounds, but only the current
                    // media of an active region has its view's layout params replaced.
                    media.width = width;
                    media.height = height;
                    media.offsetTop = offsetTop;
                    media.offsetLeft = offsetLeft;
                }

                if (region.active && region.getCurrentMedia().hasView()) {
                    Media media = region.getCurrentMedia();
                    media.getView().setLayoutParams(new AbsoluteLayout.LayoutParams(media.width, media.height, media.offsetLeft, media.offsetTop));
                    ((AbsoluteLayout)region.player.d).requestLayout();
                }
            } catch (Exception e) {
                // A failure in one region is reported and the loop moves on to the remaining
                // regions.
                Dispatcher.report(
                        new LogEntry(region.context.getApplicationContext(), 2, "XFA:Region",
                                "resize: " + e), true);
            }
        }

    }

    @Override
    public String toString() {
        return "Layout: " + this.layoutId;
    }

    /**
     * Returns false before construct succeeds. Otherwise every region is checked without stopping
     * early, so each failing media and each region with no media gets its own log or report.
     */
    public Boolean canRun() {
        if (!this.constructed) {
            return false;
        } else {
            boolean result = true;
            Iterator iterator = this.regions.iterator();

            while(iterator.hasNext()) {
                Region region = (Region)iterator.next();
                boolean regionOk = true;
                if (region.media.isEmpty()) {
                    Dispatcher.report(new LogEntry(region.context.getApplicationContext(), 2, "XFA:Region", "Layout " + region.layout.layoutId + " cannot run as it has a region without any media assigned"), true);
                    regionOk = false;
                } else {
                    Iterator mediaIterator = region.media.iterator();

                    while(mediaIterator.hasNext()) {
                        Media media = (Media)mediaIterator.next();
                        if (!media.canRun()) {
                            LogManager.getLogger("XFA:Region").debug("canRun: %s, %s in region %s failed its \"Can Run\" test. It is a %s", region.getName(), media.name, region.regionId, media.type);
                            regionOk = false;
                        }
                    }
                }

                if (!regionOk) {
                    result = false;
                }
            }

            return result;
        }
    }

    /**
     * Looks only at the current media of each region and returns true at the first whose name
     * equals widgetName.
     */
    public boolean hasWidget(String widgetName) {
        Iterator iterator = this.regions.iterator();

        Region region;
        do {
            if (!iterator.hasNext()) {
                return false;
            }

            region = (Region)iterator.next();
        } while(!region.getCurrentMedia().name.equals(widgetName));

        return true;
    }

    /**
     * Requires both that the point lies inside the region's bounds and that the region's current
     * media is named widgetName.
     */
    public boolean hasWidgetAt(String widgetName, float x, float y) {
        Iterator iterator = this.regions.iterator();

        Region region;
        do {
            if (!iterator.hasNext()) {
                return false;
            }

            region = (Region)iterator.next();
        } while(!region.getBounds().contains(x, y) || !region.getCurrentMedia().name.equals(widgetName));

        return true;
    }

    /**
     * Used in log lines and, prefixed with "L", as the key of layout playback events.
     */
    public String describe() {
        return "instanceId: " + this.instanceId + ", layoutId: " + this.layoutId;
    }

    /**
     * Returns the scaled area with its absolute offsets, as computed by calculateScale.
     */
    public Bounds getBounds() {
        return new Bounds(this.offsetTop, this.offsetLeft, this.width, this.height);
    }
}
