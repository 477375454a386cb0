package app.layout;

import android.os.Handler;
import android.os.SystemClock;
import android.widget.AbsoluteLayout;

import java.util.ArrayList;

import device.control2.ActionRunnable;
import app.events.ReadyEvent;
import app.events.ScheduleEvent;
import app.events.LayoutStartNextEvent;
import app.events.SyncEndEvent;
import app.events.SyncLayoutEvent;
import de.greenrobot.event.EventBus;

import uk.org.galrivio.log.FaultLogger;
import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.Configuration;

/** The LayoutManager class manages layouts and disposing them. */
public final class LayoutManager {

  /**
   * settingNextLayout, retryQueued and layoutTriggered coordinate the delayed retries between
   * setNextLayout, startNextLayout and changeLayoutTo.
   */
  public boolean settingNextLayout = false;
  public boolean retryQueued = false;
  
  /** currently running layout. */
  public Layout currentLayout;
  /** next layout that will be shown. */
  public Layout nextLayout;
  public final Player player;
  public final DisplayManager layoutFactory;
  public final androidx.emoji2.text.p_2 viewHolder;
  public final Object lock = new Object();
  public boolean running = false;
  public boolean layoutTriggered = false;
  /** Holds the Schedule held in Memory. */
  public ArrayList<ScheduleItem> schedule = new ArrayList<>();
  /** the sequence where we are in the schedule. */
  public int sequenceIndex = -1;

  /** the sync event schedule. */
  public ArrayList<ScheduleItem> syncSchedule = new ArrayList<>();

  /**
   * These task instances are reused for every delayed retry rather than created per post.
   */
  public final LayoutTask retryNextLayout = new LayoutTask(this, 0);
  public final LayoutTask retryStartNextLayout = new LayoutTask(this, 1);

  
  /**
   * Forwards a command to the currently active layout.
   *
   * @param command final command
   */
  public final void forwardToCurrentLayout(final int command) {
    synchronized (lock) {
      // Input reaches the layout only while it has an active region. Otherwise it is dropped
      // silently.
      if (currentLayout != null && currentLayout.hasActiveRegion()) {
        currentLayout.executeShellCommand(command);
      }
    }
  }

  /**
   * Is current layout active.
   *
   * @return true if active, otherwise false.
   */
  public final boolean isCurrentLayoutActive() {
    // Read without lock, so the answer may already be stale.
    return (currentLayout != null && currentLayout.hasActiveRegion());
  }

  /**
   * sends a tap (touch event) to the current layout.
   *
   * @param type first value passed to the layout
   * @param code second value passed to the layout
   */
  public final void sendTouch(final int type, final int code) {
    synchronized (lock) {
      if (currentLayout != null && currentLayout.hasActiveRegion()) {
        currentLayout.showWidget(type, code);
      }
    }
  }

  /**
   * sends a keyboard event to the current layout.
   *
   * @param code Keycode
   */
  public final void sendKeyEvent(final int code) {
    synchronized (lock) {
      if (currentLayout != null && currentLayout.hasActiveRegion()) {
        currentLayout.restartRegion(code);
      }
    }
  }

  /**
   * sends a motion event to the current layout.
   *
   * @param code MotionEvent
   */
  public final void sendMotionEvent(final int code) {
    synchronized (lock) {
      if (currentLayout != null && currentLayout.hasActiveRegion()) {
        currentLayout.previousRegionView(code);
      }
    }
  }

  /**
   * search current schedule list for event.
   *
   * @param scheduleId the id to search for.
   * @return the found ScheduleItem.
   * @throws Exception if the key is not found.
   */
  public final ScheduleItem findSyncScheduleForEvent(final int scheduleId) throws Exception {
    FaultLogger logger = LogManager.getLogger("XFA:LayoutManager");
    logger.trace(
        "findSyncScheduleForEvent: %s", scheduleId);

    // The first item whose scheduleId matches wins.
    for (ScheduleItem event : syncSchedule) {
      if (event.scheduleId == scheduleId) {
        return event;
      }
    }

    logger.debug(
        "findSyncScheduleForEvent: scheduleId %s not in sync events", scheduleId);

    // Not-found is signalled by an exception, never by null, so callers must catch it.
    throw new Exception("Not found");
  }

  /**
   * Brings the current layout to the front.
   */
  public final void bringToFront() {
    // Failures here are only logged at debug level and never propagate.
    try {
      synchronized (lock) {
        if (currentLayout != null && currentLayout.hasActiveRegion()) {
          currentLayout.bringRegionsToFront();
        }
      }
    } catch (Exception e) {
      LogManager.getLogger("XFA:LayoutManager")
          .debug("bringToFront: " + e.getMessage());
    }
  }

  /**
   * Makes sure the currently active layout's overlays are on top.
   */
  public final void bringOverlaysBackOnTop() {
    // Requires currentLayout to be non-null. Overlays are raised only when hasShareOfVoice() is false.
    if (!currentLayout.layoutSpec.hasShareOfVoice()) {
      LogManager.getLogger("XFA:LayoutManager").debug("bringOverlaysBackOnTop: Bringing overlays forward.");
      try {
        for (Layout layout : layoutFactory.runningLayouts) {
          layout.bringRegionsToFront();
        }
      } catch (Exception e) {
        LogManager.getLogger("XFA:LayoutManager")
            .error("bringOverlaysBackOnTop: Cannot bring overlays on top: %s", e.getMessage());
      }
    }
  }

  /**
   * Returns the current schedule.
   *
   * @return the schedule with new layouts.
   */
  public final ArrayList getSchedule() {
    return schedule;
  }

  /**
   * Constructs a new Instance of the LayoutManager Class.
   *
   * @param player                  the Player class to show layouts.
   * @param layoutFactory           The layout factory.
   * @param viewHolder              Reference to the viewholder.
   */
  public LayoutManager(
      final Player player,
      final DisplayManager layoutFactory,
      final androidx.emoji2.text.p_2 viewHolder) {
    this.player = player;
    this.layoutFactory = layoutFactory;
    this.viewHolder = viewHolder;
  }

  /**
   * event to change the layout.
   *
   * @param layoutId the id of the layout to change to.
   */
  public final synchronized void changeLayoutTo(final int layoutId) {
    FaultLogger logger = LogManager.getLogger("XFA:LayoutManager");
    logger.trace(
        "layoutChangeTo: %s", layoutId);

    try {
      synchronized (lock) {

        // While any other layout switch is in progress, the request re-posts itself every second
        // until the flags clear. The no-argument Handler needs a Looper on the calling thread.
        if (layoutTriggered || settingNextLayout || retryQueued) {
          logger.debug(
              "layoutChangeTo: %s, already setting the next "
                  + "layout, so we have to wait",
              layoutId);
          new Handler().postDelayed(
                  () -> changeLayoutTo(layoutId), 1000);
          return;
        }

        if (nextLayout == null
            || nextLayout.isDestroyed()
            || nextLayout.layoutId != layoutId) {
          // need to load in the layout.
          logger.debug(
              "layoutChangeTo: %s, load in the layout and start it"
                  + ", removing the next one.", layoutId);

          settingNextLayout = true;

          // The requested layout gets its own one-off ScheduleItem and does not move
          // sequenceIndex.
          ScheduleItem scheduleItem = ScheduleItem.forLayout(layoutId);

          Layout tempNextLayout =
              new Layout(
                  player,
                  layoutFactory.computeDisplayBounds(false),
                  scheduleItem,
                  viewHolder);

          tempNextLayout.construct();

          // The preloaded layout is destroyed only after the replacement proves it can run, so a
          // failed load leaves the existing nextLayout in place.
          if (tempNextLayout.canRun()) {
            if (nextLayout != null && !nextLayout.isDestroyed()) {
              nextLayout.destroy();
            }

            nextLayout = tempNextLayout;

            viewHolder.b = nextLayout.instanceId;

            settingNextLayout = false;

            startNextLayout();
          }
          settingNextLayout = false;
        } else {
          // the layout is pre-loaded, start it.
          logger.debug(
              "layoutChangeTo: %s, already the next layout", layoutId);

          startNextLayout();
        }
      }
    } catch (Exception e) {
      logger.error(
          "layoutChangeTo: exception = %s", e.getMessage());
      settingNextLayout = false;
    }
  }

  /**
   * event to remove a layout from being shown.
   *
   * @param layoutId the id of the layout to remove
   */
  public final void removeLayout(final int layoutId) {
    synchronized (lock) {
      // Dropping the preloaded layout posts a ReadyEvent. Removing the current layout moves on
      // through the normal trigger path.
      if (nextLayout != null && nextLayout.layoutId == layoutId) {
        nextLayout.destroy();
        nextLayout = null;
        EventBus.getDefault().post(new ReadyEvent());
      }

      if (currentLayout != null && currentLayout.layoutId == layoutId) {
        triggerStartNextLayout();
      }
    }
  }

  /**
   * event to move one layout back.
   */
  public final synchronized void layoutPrevious() {
    FaultLogger logger = LogManager.getLogger("XFA:LayoutManager");
    logger.trace(
        "layoutPrevious: current sequence = %s", sequenceIndex);

    try {
      synchronized (lock) {
        if (nextLayout != null) {
          nextLayout.destroy();
          nextLayout = null;
          sequenceIndex--;
        }

        // Steps back with wraparound. For example, index 0 in a list of 4 becomes 3. nextLayout
        // has been cleared, so startNextLayout has to prepare a new one.
        sequenceIndex -= 2;
        if (sequenceIndex < -1) {
          sequenceIndex += schedule.size();
        }

        startNextLayout();
      }
    } catch (Exception e) {
      logger.error(
          "layoutPrevious: exception = %s", e.getMessage());
    }
  }

  /**
   * Replaces the current ArrayList schedule with a new one.
   *
   * @param newSchedule the new schedule that is to be set.
   * @return true if the current Layout is still scheduled, false otherwise.
   */
  public final boolean replaceSchedule(final ArrayList newSchedule) {
    boolean activeLayoutScheduled = false;
    FaultLogger logger = LogManager.getLogger("XFA:LayoutManager");
    logger.debug(
        "replaceSchedule: Replacing Schedule");
    synchronized (lock) {
      // Clearing first also empties the old list object, including for any caller still holding it
      // from getSchedule().
      schedule.clear();
      // clone() is a shallow copy: later changes to the caller's list are not seen here, but the
      // ScheduleItem objects are shared.
      schedule = (ArrayList) newSchedule.clone();
      if (currentLayout == null) {
        logger.debug(
            "replaceSchedule: No current Layout, resetting sequence");
        // nothing is shown/loaded -> reset the current sequence
        sequenceIndex = -1;

      } else if (currentLayout.layoutId == 0) {
        logger.debug(
            "replaceSchedule: Splash Screen active, resetting sequence only");
        // the splash screen is loaded -> only reset the current sequence
        sequenceIndex = -1;
        activeLayoutScheduled = true;

      } else {
        if (currentLayout.layoutSpec.active
            || currentLayout.layoutSpec.scheduleId > 0
            || currentLayout.layoutSpec.isDefaultLayout) {

          logger.debug(
              "replaceSchedule: Current Layout %s", currentLayout.describe());

          // A follower keeps a sync current layout even when the new schedule does not
          // list it.
          if (schedule.contains(currentLayout.layoutSpec)
              || (Configuration.isSyncFollower()
              && currentLayout.layoutSpec.isSyncEvent)) {
            activeLayoutScheduled = true;
          }

          // The sequence also resets when the stored index lies beyond the new list.
          if (!activeLayoutScheduled || schedule.size() < sequenceIndex) {
            logger.info(
                "replaceSchedule: Current layout no-longer scheduled, or "
                    + "sequence needs resetting: %s",
                currentLayout.describe());

            sequenceIndex = -1;
          }
        } else {
          activeLayoutScheduled = true;

          logger.debug(
              "replaceSchedule: We're showing a schedule with ID 0 o"
                  + "r below, which is not an override, and not the "
                  + "default, so we should keep that up");
        }
      }

      // A follower's preloaded sync layout is kept regardless of the new schedule.
      if (nextLayout != null
          && !(Configuration.isSyncFollower()
          && nextLayout.layoutSpec.isSyncEvent)) {
        logger.debug(
            "replaceSchedule: Next Layout %s", nextLayout.describe());
        // Wraps past the end. For example, with sequenceIndex 2 and size 3, nextIndex is 0, and
        // with sequenceIndex -1 it is 0.
        int nextIndex = sequenceIndex + 1;
        if (nextIndex >= schedule.size()) {
          nextIndex = 0;
        }

        // Recalculate the nextLayout if required
        if (schedule.size() > 0 && !schedule.get(nextIndex).equals(nextLayout.layoutSpec)) {
          // Next layout needs changing
          logger.debug(
              "replaceSchedule: Destroying next layout in sequence %s "
                  + "which does not match", nextIndex);
          nextLayout.destroy();
          nextLayout = null;
        }
      }

      logger.debug(
          "replaceSchedule: Current Still Scheduled: [%s]", activeLayoutScheduled);
      return activeLayoutScheduled;
    }
  }

  /**
   * Replaces the current Sync Event Schedule with a new one.
   *
   * @param newSchedule the new schedule to be set.
   */
  public final void replaceSyncSchedule(final ArrayList newSchedule) {
    LogManager.getLogger("XFA:LayoutManager")
        .trace("replaceSyncSchedule: Replacing Schedule");

    synchronized (lock) {
      syncSchedule.clear();
      syncSchedule = (ArrayList) newSchedule.clone();
    }
  }

  /**
   * sets the next Layout in the Schedule to be the Next layout after the current one.
   */
  public final void setNextLayout() {
    FaultLogger logger = LogManager.getLogger("XFA:LayoutManager");

    if (settingNextLayout) {
      logger.trace(
          "setNextLayout: already setting next layout");
      return;
    }

    logger.trace(
        "setNextLayout: next layout is %s set", (nextLayout == null) ? "not" : "already");

    // This flag is set before taking the lock, so startNextLayout and changeLayoutTo queue a retry
    // instead of racing this walk.
    settingNextLayout = true;

    synchronized (lock) {
      try {
        if (nextLayout != null) {
          logger.trace(
              "setNextLayout: Next Layout already set, destroying it.");
          nextLayout.destroy();
        }

      } catch (Exception e) {
        logger.error(
            "setNextLayout: Existing next Layout can't be cleared, e: %s", e.getMessage());
      }

      Exception generalException = null;

      try {
        // A current layout with scheduleId 0 restarts the walk at index 0, because -1 plus 1 is 0.
        // Otherwise the walk continues from the item after the current one.
        if (currentLayout != null && currentLayout.layoutSpec.scheduleId == 0) {
          sequenceIndex = -1;
        }
        sequenceIndex++;

        if (schedule.isEmpty()) {
          throw new exceptions.EmptyScheduleException();
        }

        // tries caps the walk at one pass over the schedule and is checked against the current
        // size, which shrinks when an item is removed below. For example, three items that all
        // fail canRun give three tries, and the fourth iteration throws.
        int tries = 0;
        while (true) {
          if (tries >= schedule.size()) {
            throw new Exception(
                "Schedule Invalid: size is " + schedule.size());
          }
          tries++;

          if (sequenceIndex >= schedule.size()) {
            sequenceIndex = 0;
          }

          ScheduleItem candidateItem = schedule.get(sequenceIndex);
          logger.trace(
              "setNextLayout: trying current sequence %s", sequenceIndex);

          // Cycle playback items rotate through their children. Slot 0 keeps the item itself. Once the
          // stored play count for the group reaches playCount, the slot advances and wraps.
          // For example, with 3 children and playCount 2, the slots go 0, 1, 2, then back to 0.
          if (candidateItem.isCyclePlayback) {
            // rotate through the adspace slots once the current slot has been played often enough
            final DurationStore store = DurationStore.getInstance(
                player.getApplicationContext());
            final String groupKey =
                candidateItem.groupKey;

            int slot = store.adspaceSlots.containsKey(groupKey)
                ? store.adspaceSlots.get(groupKey) : 0;
            int plays = store.adspacePlayCounts.containsKey(groupKey)
                ? store.adspacePlayCounts.get(groupKey) : 0;
            if (plays >= candidateItem.playCount) {
              slot++;
              if (slot >= candidateItem.children.size()) {
                slot = 0;
              }

              store.setAdspaceSlot(slot, groupKey);
            } else {
              store.incrementAdspacePlays(groupKey);
            }

            if (slot > 0) {
              candidateItem =
                  candidateItem.children.get(
                      slot);
            }

          }

          try {
            Layout candidate = new Layout(
                player,
                layoutFactory.computeDisplayBounds(false),
                candidateItem,
                viewHolder);

            candidate.construct();

            if (candidate.canRun()) {
              nextLayout = candidate;
              viewHolder.b = nextLayout.instanceId;
              candidateItem.runnable = true;
              logger.trace(
                  "setNextLayout: layout set: %s", candidate.layoutId);
              break;
            }

            logger.debug(
                "setNextLayout: canRun is false for %s", candidate.layoutId);

            candidateItem.runnable = false;
            if (candidate.layoutSpec.checked) {
              candidate.releaseAllMedia();
            }

            candidate.destroy();
            // A default layout item that cannot run posts a ScheduleEvent. Errors from posting are
            // ignored so the walk goes on.
            if (candidateItem.isDefaultLayout) {
              try {
                EventBus.getDefault().post(new ScheduleEvent());
              } catch (Exception e) { /*nothing here*/ }
            }

          } catch (exceptions.NoAdAvailableException adspaceException) {
            logger.trace(
                "setNextLayout: no adspace ad available, skipping");
          } catch (Exception e) {
            logger.debug(
                "setNextLayout: can't create Layout. "
                    + "tries: %s, currentSequence: %s, e: %s ",
                tries, sequenceIndex, e.getMessage());

            if (schedule.remove(candidateItem)) sequenceIndex--;
          }
          sequenceIndex++;
        }
      } catch (Exception e) {
        generalException = e;
      }

      // When nothing in the schedule can run, including when it is empty,
      // layoutFactory.startLayout() provides the next layout so that startNextLayout still has
      // something to show.
      if (generalException != null) {
        if (generalException instanceof exceptions.EmptyScheduleException) {
          logger.debug(
              "setNextLayout: Empty schedule.");
        } else {
          logger.error(
              "setNextLayout: Cannot set the next Layout "
                  + "from the Schedule. e: %s", generalException.getMessage());
        }

        try {
          nextLayout = layoutFactory.startLayout();
          viewHolder.b = nextLayout.instanceId;
        } catch (Exception e) {
          logger.error(
              "setNextLayout: Unable to prepare next layout and unable "
                  + "to show splash screen. e: %s", e.getMessage());
        }
      }
    }
    // The flag is cleared whatever the outcome, so queued retries can proceed.
    settingNextLayout = false;
  }

  /**
   * Sets the next layout to the one of the given sync event.
   *
   * @param scheduleId the schedule id of the sync event
   */
  public final void setNextLayoutToMatchSyncEvent(final int scheduleId) {
    LogManager.getLogger("XFA:LayoutManager").trace("setNextLayoutToMatchSyncEvent: scheduleId = %s", scheduleId);
    try {
      ScheduleItem scheduleItem = findSyncScheduleForEvent(scheduleId);
      LogManager.getLogger("XFA:LayoutManager").trace("setNextLayoutToMatchSyncEvent: found layout %s", scheduleItem.getKey());

      // findSyncScheduleForEvent runs before this flag is set, so an unknown id leaves the flag
      // untouched.
      settingNextLayout = true;

      synchronized (lock) {
        Layout tempNextLayout = new Layout(
            player,
            layoutFactory.computeDisplayBounds(false),
            scheduleItem,
            viewHolder);

        tempNextLayout.construct();

        if (tempNextLayout.canRun()) {

          if (nextLayout != null && !nextLayout.isDestroyed()) {
            nextLayout.destroy();
          }

          nextLayout = tempNextLayout;
          viewHolder.b =  nextLayout.instanceId;
          settingNextLayout = false;
        }
        settingNextLayout = false;
      }
    } catch (Exception e) {
      settingNextLayout = false;
      LogManager.getLogger("XFA:LayoutManager")
          .error("setNextLayoutToMatchSyncEvent: scheduleId: %s, exception = %s", scheduleId, e.getMessage());
    }
  }

  /**
   * starts the next set layout.
   */
  public final synchronized void startNextLayout() {
    FaultLogger logger = LogManager.getLogger("XFA:LayoutManager");
    // Once stop() has cleared running, queued retries end here.
    if (!running) {
      logger.trace(
          "startNextLayout: Not running.");
      return;
    }

    logger.debug(
        "startNextLayout: setting next layout %s, "
            + "next layout is %s",
        settingNextLayout, (nextLayout == null) ? "not set" : "already set");

    // retryQueued stops a second delayed retry from being stacked while one is already pending.
    if (retryQueued) {
      logger.debug(
          "startNextLayout: Retry is queued, don't queue again.");
      return;
    }

    if (settingNextLayout) {
      logger.debug(
          "startNextLayout: setting next layout, queue retry");
      retryQueued = true;
      new Handler().postDelayed(retryNextLayout, 500);
      return;
    }

    if (nextLayout == null) {
      logger.debug(
          "startNextLayout: not setting next layout, will do that and queue retry.");
      retryQueued = true;
      new Handler().postDelayed(retryNextLayout, 500);
      // Posted after 50 ms so the next layout is prepared before the 500 ms retry of
      // startNextLayout fires.
      new Handler().postDelayed(new LayoutTask(this, 2), 50);
      return;
    }

    logger.debug(
        "startNextLayout: Proceed with starting the next Layout. %s", nextLayout.describe());

    synchronized (lock) {
      // Stopping duration to delay the transition
      long stoppingDuration = 0;

      try {
        // Stop the current layout and clear references
        if (currentLayout != null) {
          logger.debug(
              "startNextLayout: Stopping current Layout %s ", currentLayout.describe());
          currentLayout.stop(false);

          // find the longest stopping duration of the regions
          if (currentLayout.regions != null) {
            for (Region region : currentLayout.regions) {
              stoppingDuration = Math.max(stoppingDuration, region.stoppingDuration);
            }
          }
        }
        logger.debug(
            "startNextLayout: Current Layout stopped "
                + "and cleared. Stopping duration: %s", stoppingDuration);

      } catch (Exception e) {
        stoppingDuration = 0;
        logger.error(
            "startNextLayout: Stopping: e = %s", e.getMessage());
      }

      // Cleared before the start attempt so a stopped layout is never left as current if an
      // exception follows.
      currentLayout = null;

      try {
        // canRun is checked again because it can change between preparation and start.
        if (!nextLayout.canRun()) {
          nextLayout.destroy();
          throw new exceptions.LayoutStartException(
              "Layout has been changed after pre-check, "
                  + "probably due to blacklisted media. Skipping.");
        }

        currentLayout = nextLayout;
        nextLayout = null;
          logger.trace(
              "startNextLayout: Next Layout now Current Layout, and Next Layout cleared.");

          try {
              logger.trace(
                      "startNextLayout: Starting current layout %s", currentLayout.describe());
              currentLayout.start();
              AppState.currentLayoutId = "" + currentLayout.layoutId;
            } catch (Exception e) {
          logger.error(
              "startNextLayout: Layout failed to start. e = %s", e.getMessage());

          if (currentLayout.layoutSpec.equals(layoutFactory.defaultLayout)) {
            layoutFactory.defaultLayout = null;
          }

          throw new exceptions.LayoutStartException(
              "Layout wont start: " + e.getMessage());
        }

          viewHolder.c = viewHolder.a;
          viewHolder.a = currentLayout.instanceId;
          logger.debug(
                "startNextLayout: Layout %s started", currentLayout.describe());

        try {
          // bring the overlays on top.
          if (stoppingDuration > 0) {
            new Handler().postDelayed(
                new LayoutTask(this, 3), stoppingDuration);
          } else {
            // immediately bring it on top
            currentLayout.bringRegionsToFront();
            bringOverlaysBackOnTop();

            // re-layout the views
            ((AbsoluteLayout) viewHolder.d).requestLayout();
          }
        } catch (Exception e) {
          logger.error(
              "startNextLayout: Cannot bring current layout on top: %s", e.getMessage());
        }

      } catch (Exception e) {
        // Any failure to start falls back to layoutFactory.startLayout(), so the screen still
        // shows something.
        logger.error(
            "startNextLayout: e = %s", e.getMessage());

        try {
          currentLayout.stop(true);
        } catch (Exception ex) {
          logger.error(
              "startNextLayout: Unable to stop currentLayout after a partial start. e: %s", ex.getMessage());
        }

        currentLayout = null;

        try {
          currentLayout = layoutFactory.startLayout();
          currentLayout.start();

            viewHolder.c = viewHolder.a;
            viewHolder.a = currentLayout.instanceId;
            logger.debug(
                "startNextLayout: Current Layout set to Splash Screen.");
        } catch (Exception ex) {
          logger.error(
              "startNextLayout: Unable to start default or splash - DOA: e = %s", ex.getMessage());

          new Handler().postDelayed(new ActionRunnable(1), 2000);
        }
      }
      // Reset after every start attempt, successful or not, so deferred changeLayoutTo calls can
      // run.
      layoutTriggered = false;
    }

    // A sync lead always prepares its next layout. A follower showing a sync layout waits for the
    // lead instead.
    if (Configuration.isSyncLead() || currentLayout == null || !currentLayout.layoutSpec.isSyncEvent) {
      logger.debug(
          "startNextLayout: Prepare next Layout.");
      new Handler().postDelayed(new ActionRunnable(2), 2500);
    } else {
      logger.debug(
          "startNextLayout: We do not have to prepare the next layout "
              + "because our current one is a sync event.");
    }

    // The lead looks one item ahead, wrapping to 0. If that item is a sync event, its scheduleId is
    // sent to the followers 2500 ms later so they have time to prepare it.
    if (Configuration.isSyncLead() && schedule.size() > 0) {
      int nextSequence = sequenceIndex + 1;
      if (nextSequence >= schedule.size()) {
        nextSequence = 0;
      }

      ScheduleItem nextItem = schedule.get(nextSequence);
      if (nextItem.isSyncEvent) {
        logger.trace(
            "startNextLayout: lead with next as sync, informing followers.");

        int nextScheduleId = nextItem.scheduleId;
        // allow the followers time to process the event.
        new Handler().postDelayed(new InformFollowersTask(nextScheduleId),2500);
      }
    }
  }

  /**
   * calls the stop method of the current Layout and clears the Schedule.
   */
  public final void stop() {
    LogManager.getLogger("XFA:LayoutManager").trace("stop");

    // Cleared first so pending retries of startNextLayout return early.
    running = false;

    if (currentLayout != null) {
      if (currentLayout.hasActiveRegion()) {
        currentLayout.stop(true);
      }
      currentLayout.destroy();
      currentLayout = null;
    }

    if (nextLayout != null) {
      nextLayout.destroy();
      nextLayout = null;
    }

    schedule.clear();
  }

  /**
   * Whether a Widget is active.
   *
   * @param widgetId Widget Id
   * @return boolean if a Widget is active.
   */
  public final boolean hasWidget(final int widgetId) {
    synchronized (lock) {
      if (currentLayout != null && currentLayout.hasActiveRegion()) {
        Region drawer = currentLayout.drawer;
        return drawer != null && drawer.findMedia(widgetId) != null;
      }
    }
    return false;
  }

  /**
   * Triggers starting the next layout, informing sync followers where needed.
   */
  public final void triggerStartNextLayout() {
    LogManager.getLogger("XFA:LayoutManager")
            .trace("triggerStartNextLayout");

    final boolean nextLayoutSync;
    synchronized (lock) {
      layoutTriggered = true;
      if (nextLayout != null) {
        nextLayoutSync =
            nextLayout.layoutSpec.isSyncEvent;
      } else {
        nextLayoutSync = false;
      }

      if (Configuration.isSyncLead()) {
          if (nextLayoutSync) {
            // next layout is a sync event, so we have to inform the followers about that.
            LogManager.getLogger("XFA:LayoutManager")
                    .debug("triggerStartNextLayout: lead going to a sync layout, informing followers.");

            // Both events carry the same uptime-based start tick, so the lead and its followers
            // switch together after syncSwitchDelay. uptimeMillis does not advance during deep
            // sleep.
            long startTime = SystemClock.uptimeMillis() + Configuration.syncSwitchDelay;

            // Update the followers on the next Layout schedule
            EventBus.getDefault()
                    .post(new SyncLayoutEvent(nextLayout.layoutSpec.scheduleId, startTime));

            LogManager.getLogger("XFA:LayoutManager").debug("triggerStartNextLayout: starting next layout at tick %s, delay of %s",startTime,(long) Configuration.syncSwitchDelay);

            EventBus.getDefault()
                    .post(new LayoutStartNextEvent(startTime, true));
          } else {
            if (currentLayout != null
                && currentLayout.layoutSpec.isSyncEvent) {
              // current layout is a sync, we have to inform the followers about that.
              LogManager.getLogger("XFA:LayoutManager")
                      .debug("triggerStartNextLayout: lead going to a non-sync layout, informing followers.");
              EventBus.getDefault().post(new SyncEndEvent());
            }

            // the next layout and the current Layout are not a sync event.
            EventBus.getDefault().post(new LayoutStartNextEvent());
          }
        } else {
        // followers act differently depending on the incoming layouts.
        if (Configuration.isSyncFollower() && nextLayoutSync) {
          LogManager.getLogger("XFA:LayoutManager")
              .trace("triggerStartNextLayout: follower with a sync layout next, do nothing.");
          } else {
          // for followers we can just go ahead.
          EventBus.getDefault().post(new LayoutStartNextEvent());
        }
      }
    }
  }
}
