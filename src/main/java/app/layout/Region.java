package app.layout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsoluteLayout;

import androidx.emoji2.text.p_2;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import de.greenrobot.event.EventBus;

import app.actions.ActionFactory;
import app.events.SyncWidgetEvent;
import app.geo.GeoUtils;
import app.geometry.Bounds;
import app.media.Media;
import app.media.MediaOptions;
import app.media.VideoMediaBase;

import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.Configuration;

/**
 * A rectangle of a layout that plays its widgets one after the other. Built (load/init) off the UI
 * thread; started, advanced and stopped on the UI thread. Every widget view it shows is tagged
 * "layoutInstanceId_regionId_widgetId" on the scene.
 */
public final class Region
{
    public String regionId;
    public boolean active = false;
    public boolean done = false;
    public boolean isDrawer = false;
    public int order = 0;
    public int mediaIndex = -1;
    public int mediaCount = 0;
    public int zIndex = 0;
    public int width = 0;
    public int height = 0;
    public int offsetTop = 0;
    public int offsetLeft = 0;
    public ArrayList<Media> media = new ArrayList<>();
    public Media pendingWidget;
    public Media background;
    public Runnable nextRunnable;
    public ArrayList actions = new ArrayList();
    public MediaOptions options = new MediaOptions();
    public p_2 player;
    public Context context;
    public Layout layout;
    public long stoppingDuration = 0L;

    /** The widget whose view is on the scene now (a drawer widget while one is shown). */
    private Media showing;
    /** A show waiting for its uptime tick. */
    private Runnable pendingShow;
    /** An exit transition is still running. */
    private boolean exiting = false;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public Region(Player player, p_2 holder)
    {
        this.context = player;
        this.player = holder;
        this.nextRunnable = this::next;
    }

    /**
     * Sets up a region made by the layout itself (background, notice, ad), without a file.
     */
    public void init(Layout layout, String id, int width, int height, int top, int left, int zIndex)
    {
        this.layout = layout;
        this.regionId = id;
        this.width = width;
        this.height = height;
        this.offsetTop = top;
        this.offsetLeft = left;
        this.zIndex = zIndex;
    }

    /**
     * Reads the region from its layout-file elements: one widget per {@code <media id type
     * duration>}, with its {@code <options>} children (and {@code <raw>} as the "text" option) and
     * its actions; the region's own options are the {@code <options>} directly under it.
     */
    public void load(Layout layout, String id, int width, int height, int top, int left, int zIndex, NodeList mediaNodes, NodeList optionNodes, int originalWidth, int originalHeight, String syncKey) throws Exception
    {
        init(layout, id, width, height, top, left, zIndex);

        for (int i = 0; i < optionNodes.getLength(); i++)
        {
            Node optionsNode = optionNodes.item(i);
            Node parent = optionsNode.getParentNode();
            if (parent != null && !parent.getNodeName().equals("media"))
            {
                readOptions(optionsNode, this.options);
            }
        }
        if (syncKey != null && !syncKey.isEmpty())
        {
            this.options.put("syncKey", syncKey);
        }

        for (int i = 0; i < mediaNodes.getLength(); i++)
        {
            if (!(mediaNodes.item(i) instanceof Element))
            {
                continue;
            }
            Element mediaEl = (Element) mediaNodes.item(i);
            String mediaId = mediaEl.getAttribute("id");
            String type = mediaEl.getAttribute("type");

            int duration;
            try
            {
                duration = (int) Math.floor(Double.parseDouble(mediaEl.getAttribute("duration")));
            }
            catch (NumberFormatException e)
            {
                duration = 0;
            }

            MediaOptions mediaOptions = new MediaOptions();
            mediaOptions.put("originalWidth", originalWidth + "");
            mediaOptions.put("originalHeight", originalHeight + "");
            if (mediaEl.hasAttribute("enableStat"))
            {
                mediaOptions.put("enableStat", mediaEl.getAttribute("enableStat"));
            }
            for (Node child = mediaEl.getFirstChild(); child != null; child = child.getNextSibling())
            {
                if (child.getNodeName().equals("options"))
                {
                    readOptions(child, mediaOptions);
                }
                else if (child.getNodeName().equals("raw"))
                {
                    // The HTML of a text widget sits in <raw><text>, older files have it in <raw>.
                    NodeList texts = ((Element) child).getElementsByTagName("text");
                    mediaOptions.put("text", texts.getLength() > 0 ? texts.item(0).getTextContent() : child.getTextContent());
                }
            }

            Media widget = Media.forType(type, mediaId);
            widget.activity = (Activity) this.context;
            widget.holder = this.player;
            widget.setup(this, mediaId, type, width, height, top, left, duration, false, mediaOptions);
            addMedia(widget);

            this.actions.addAll(ActionFactory.parse(GeoUtils.readActions(mediaEl), top, left, width, height, layout.scale, false));
        }
    }

    private static void readOptions(Node optionsNode, MediaOptions target)
    {
        for (Node option = optionsNode.getFirstChild(); option != null; option = option.getNextSibling())
        {
            if (option.getNodeType() == Node.ELEMENT_NODE)
            {
                target.put(option.getNodeName(), option.getTextContent().trim());
            }
        }
    }

    public void addMedia(Media widget)
    {
        this.media.add(widget);
        this.mediaCount = this.media.size();
    }

    /**
     * Readies every widget; no view work, so this may run off the UI thread.
     */
    public void initialise()
    {
        for (Media widget : this.media)
        {
            widget.onInit();
        }
        this.mediaCount = this.media.size();
    }

    /**
     * Starts the region from before its first widget. A single widget is shown at once; the layout
     * shows the first of several itself.
     */
    public void start(boolean reset)
    {
        cancelPendingShow();
        this.mediaIndex = -1;
        this.active = true;
        this.stoppingDuration = 0L;
        if (reset)
        {
            this.done = false;
            this.pendingWidget = null;
        }
        this.mediaCount = this.media.size();
        if (this.media.size() == 1)
        {
            showMedia(0, 0L, false);
        }
    }

    /**
     * Shows the widget at index (wrapping to 0 past the end), or the pending drawer widget when one
     * is set, in place of the widget on screen. A tick in the future (uptime) delays the show to
     * that tick; a past tick starts the widget that far into its duration. With immediate the
     * widget on screen leaves without its exit transition.
     */
    public void showMedia(int index, long tick, boolean immediate)
    {
        cancelPendingShow();
        if (this.media.isEmpty() && this.pendingWidget == null)
        {
            return;
        }

        long now = SystemClock.uptimeMillis();
        if (tick > now)
        {
            this.pendingShow = () -> showMedia(index, tick, immediate);
            this.handler.postAtTime(this.pendingShow, tick);
            return;
        }

        int i = index < 0 || index >= this.media.size() ? 0 : index;
        Media next = this.pendingWidget != null ? this.pendingWidget : this.media.get(i);
        Media previous = this.showing;
        this.mediaIndex = i;
        this.showing = next;

        int offset = tick > 0 ? (int) (now - tick) : 0;
        LogManager.getLogger("XFA:Region").debug("showMedia: %s, index: %s, %s", getName(), i, next.describe());
        try
        {
            if (previous == next && !(next instanceof VideoMediaBase) && next.hasView())
            {
                // The only widget plays again: its view stays up, its clock and stats start over.
                next.replay(offset);
                return;
            }
            if (previous != null)
            {
                // A video shown again is stopped outright, so its restart is clean.
                stopMedia(previous, immediate || previous == next);
            }
            next.prepare();
            next.preLoad();
            next.start(offset);
            // The sync lead tells its followers when a widget of a synced region starts
            if (Configuration.isSyncLead() && this.layout != null && this.layout.layoutSpec.isSyncEvent && this.options.hasOption("syncKey"))
            {
                EventBus.getDefault().post(new SyncWidgetEvent(this.layout.layoutSpec.scheduleId, this.options.get("syncKey"), i, next.name, SystemClock.uptimeMillis() - offset));
            }
        }
        catch (Exception e)
        {
            LogManager.getLogger("XFA:Region").error("showMedia: %s, unable to start %s, e = %s", getName(), next.describe(), e.getMessage());
            // A widget that cannot start is skipped after a second so the region keeps going.
            next.mainHandler.postDelayed(next.expireRunnable, 1000L);
        }
    }

    /**
     * Moves on from the widget on screen: a finished drawer widget hands back to the playlist;
     * after the last widget the region is done, and it holds the last widget when the layout says
     * so, otherwise it starts over.
     */
    private void next()
    {
        if (!this.active || (this.media.isEmpty() && this.pendingWidget == null))
        {
            return;
        }

        this.pendingWidget = null;
        int nextIndex = this.mediaIndex + 1;
        if (nextIndex >= this.media.size())
        {
            this.done = true;
            if (this.layout != null && this.layout.notifyRegionExpired(this.regionId))
            {
                LogManager.getLogger("XFA:Region").debug("next: %s, holding the last widget", getName());
                return;
            }
            nextIndex = 0;
        }
        showMedia(nextIndex, 0L, false);
    }

    /**
     * Stops the widget on screen (with its exit transition unless immediate) and takes its view
     * off the scene. Once no region of the layout is active or still leaving, the layout is no
     * longer stopping.
     */
    public void stop(boolean immediate)
    {
        cancelPendingShow();
        this.active = false;
        this.stoppingDuration = 0L;
        Media current = this.showing;
        this.showing = null;
        this.pendingWidget = null;
        if (current != null)
        {
            stopMedia(current, immediate);
        }
        checkLayoutStopped();
    }

    /**
     * Stops at once and gives back every widget's resources; the layout is being destroyed.
     */
    public void stop()
    {
        stop(true);
        for (Media widget : this.media)
        {
            widget.preDestroy();
        }
    }

    /**
     * Forced stop after a failed one: no transitions, each step tried on its own.
     */
    public void reset()
    {
        cancelPendingShow();
        this.active = false;
        this.exiting = false;
        Media current = this.showing;
        this.showing = null;
        this.pendingWidget = null;
        this.mediaIndex = -1;
        if (current != null)
        {
            View view = current.getView();
            try
            {
                current.stop();
            }
            catch (Exception e)
            {
                LogManager.getLogger("XFA:Region").error("reset: %s, e = %s", getName(), e.getMessage());
            }
            detach(view);
        }
        checkLayoutStopped();
    }

    private void stopMedia(Media widget, boolean immediate)
    {
        View view = widget.getView();
        if (!immediate && view != null && widget.options.hasOption("transOut"))
        {
            try
            {
                LayoutParams params = view.getLayoutParams();
                Bounds bounds = params instanceof AbsoluteLayout.LayoutParams
                        ? new Bounds(((AbsoluteLayout.LayoutParams) params).y, ((AbsoluteLayout.LayoutParams) params).x, params.width, params.height)
                        : new Bounds(widget.offsetTop, widget.offsetLeft, widget.width, widget.height);
                Animator out = widget.options.createTransition(this.context, view, bounds, "transOut", "transOutDuration", "transOutDirection");
                widget.stopping = true;
                this.exiting = true;
                this.stoppingDuration = Math.max(this.stoppingDuration, out.getDuration());
                out.addListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        finishStop(widget, view);
                        exiting = false;
                        checkLayoutStopped();
                    }
                });
                out.start();
                return;
            }
            catch (Exception e)
            {
                LogManager.getLogger("XFA:Region").debug("stop: %s, no exit transition, e = %s", getName(), e.getMessage());
            }
        }
        finishStop(widget, view);
    }

    private void finishStop(Media widget, View view)
    {
        try
        {
            widget.stop();
        }
        finally
        {
            detach(view);
        }
    }

    private static void detach(View view)
    {
        if (view != null && view.getParent() instanceof ViewGroup)
        {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    private void cancelPendingShow()
    {
        if (this.pendingShow != null)
        {
            this.handler.removeCallbacks(this.pendingShow);
            this.pendingShow = null;
        }
    }

    /**
     * Ends the layout's stopping state (DisplayManager waits on it) once all its regions are down.
     */
    private void checkLayoutStopped()
    {
        Layout owner = this.layout;
        if (owner == null || owner.regions == null)
        {
            return;
        }
        for (Region region : owner.regions)
        {
            if (region.active || region.exiting)
            {
                return;
            }
        }
        if (this.active || this.exiting)
        {
            return;
        }
        owner.setStopping(false);
    }

    /**
     * The widget the region shows: the drawer widget while one is shown, otherwise the playlist
     * widget at mediaIndex (the first before the region has started).
     */
    public Media getCurrentMedia()
    {
        if (this.pendingWidget != null)
        {
            return this.pendingWidget;
        }
        return this.media.get(Math.max(0, this.mediaIndex));
    }

    public Media findMedia(int widgetId)
    {
        String id = widgetId + "";
        for (Media widget : this.media)
        {
            if (id.equals(widget.name))
            {
                return widget;
            }
        }
        return null;
    }

    /**
     * Takes a drawer widget into this region so it can be shown here.
     */
    public void setWidget(Media widget)
    {
        widget.region = this;
        widget.holder = this.player;
        widget.activity = (Activity) this.context;
        if (!widget.isInitialised())
        {
            widget.onInit();
        }
    }

    /**
     * Shows the widget at index at the uptime tick; videos hold their start until videoPauseTick.
     */
    public void setSequence(int index, long tick, long videoPauseTick)
    {
        if (this.media.isEmpty())
        {
            return;
        }
        int i = ((index % this.media.size()) + this.media.size()) % this.media.size();
        this.media.get(i).delayedStartTime = videoPauseTick;
        showMedia(i, tick, true);
    }

    public Bounds getBounds()
    {
        return new Bounds(this.offsetTop, this.offsetLeft, this.width, this.height);
    }

    public String getName()
    {
        return "regionId: " + this.regionId + (this.layout == null ? "" : ", " + this.layout.describe());
    }
}
