/*
 * Runs one of several DisplayManager jobs on whatever thread executes it, chosen by kind: 0 starts
 * location updates, 1 asks for a schedule and layout refresh, 2 stops XMR and the web server, 3
 * clears the executing-action flag, and any other value reassesses the schedule. The assessment
 * builds a fresh ScheduleManager and compares its result with the lists held by LayoutManager and
 * DisplayManager. It posts a ScheduleChangeEvent only when they differ, runs due commands, and
 * arms a wake-up alarm for the next assessment. It then posts a ScheduleUpdateEvent and clears
 * owner.scheduleUpdatePending.
 */
package app.layout;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.logging.Level;

import org.joda.time.LocalDateTime;

import commands.Command2;
import app.commands.CommandTask;
import de.greenrobot.event.EventBus;
import data.LogEntry;
import app.geo.GeoUtils;
import app.events.LayoutRefreshEvent;
import app.events.NextRunEvent;
import app.events.ScheduleChangeEvent;
import app.events.ScheduleEntry;
import app.events.ScheduleEvent;
import app.events.ScheduleItemsEvent;
import app.events.ScheduleSnapshotEvent;
import app.events.ScheduleUpdateEvent;
import exceptions.ScheduleException;

import uk.org.galrivio.adspace.AdspaceExchangeManager;
import uk.org.galrivio.alarms.ScheduleChangeReceiver;
import uk.org.galrivio.command.Command;
import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.Configuration;
import uk.org.galrivio.xmds.Dispatcher;

public final class DispatchTask implements Runnable {
    public final DisplayManager owner;
    /**
     * Selects the branch in run(); values other than 0 to 3 all run the schedule assessment.
     */
    public final int kind;

    public DispatchTask(DisplayManager owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                if (owner.running) {
                    LocationState locationState = owner.locationTracker;
                    // Clears the static started flag on LocationState before providers are
                    // re-registered, so it is shared by every LocationState instance.
                    LocationState.started = false;
                    Context locationContext = locationState.context;
                    if (!locationContext.getPackageManager().hasSystemFeature("android.hardware.location")) {
                        LogManager.getLogger("XFA:GeoManager").info("Location Feature not enabled on this device - we will try but may not succeed.");
                    }

                    locationState.locationManager = (LocationManager) locationContext.getSystemService("location");
                    // One path records which providers exist at all, the other which are currently
                    // enabled; both leave the three flags describing the same three provider
                    // names.
                    if (GeoUtils.supportsProviderList()) {
                        locationState.passiveEnabled = false;
                        locationState.networkEnabled = false;
                        locationState.gpsEnabled = false;
                        Iterator providers = locationState.locationManager.getAllProviders().iterator();
                        for (; providers.hasNext(); ) {
                            String provider = (String) providers.next();
                            if (provider.equals("passive")) {
                                locationState.passiveEnabled = true;
                            } else if (provider.equals("network")) {
                                locationState.networkEnabled = true;
                            } else if (provider.equals("gps")) {
                                locationState.gpsEnabled = true;
                            }
                        }

                    } else {
                        locationState.passiveEnabled = locationState.locationManager.isProviderEnabled("passive");
                        locationState.networkEnabled = locationState.locationManager.isProviderEnabled("network");
                        locationState.gpsEnabled = locationState.locationManager.isProviderEnabled("gps");
                    }

                    // Passive updates are requested only when passive is the sole provider found;
                    // if network or gps is present, the info line is logged instead.
                    if ((locationState.networkEnabled) || (locationState.gpsEnabled) || !locationState.passiveEnabled) {
                        LogManager.getLogger("XFA:GeoManager").info("Passive provider not enabled on this device.");
                    } else {
                        try {
                            // Asks for updates at most every 2000 ms and after moving at least 45
                            // metres, delivered to locationState as the listener; network and gps
                            // below use the same limits.
                            locationState.locationManager.requestLocationUpdates("passive", 2000, 45f, locationState);
                        } catch (SecurityException e) {
                            LogManager.getLogger("XFA:GeoManager").warn("Security exception with passive provider");
                        }

                    }

                    if (locationState.networkEnabled) {
                        try {
                            locationState.locationManager.requestLocationUpdates("network", 2000, 45f, locationState);
                        } catch (SecurityException e) {
                            LogManager.getLogger("XFA:GeoManager").warn("Security exception with network provider");
                        }

                    } else {
                        LogManager.getLogger("XFA:GeoManager").info("Network provider not enabled on this device.");
                    }

                    if (locationState.gpsEnabled) {
                        try {
                            locationState.locationManager.requestLocationUpdates("gps", 2000, 45f, locationState);
                        } catch (SecurityException e) {
                            LogManager.getLogger("XFA:GeoManager").warn("Security exception with gps provider");
                        }

                    } else {
                        LogManager.getLogger("XFA:GeoManager").info("GPS provider not enabled on this device.");
                    }

                    try {
                        // Seeds the position from the last known fix so there is a value before
                        // the first update arrives; any failure is only logged and the
                        // registrations above stay in place.
                        locationState.updateLocation(locationState.getLastKnownLocation());
                    } catch (Exception e) {
                        LogManager.getLogger("XFA:GeoManager").warn("start: exception getting initial location. e = %s", e.getMessage());
                    }

                }
                break;
            case 1:
                if (owner.running) {
                    EventBus.getDefault().post(new ScheduleEvent());
                    EventBus.getDefault().post(new LayoutRefreshEvent());
                }
                break;
            case 2:
                // Unlike kinds 0 and 1, this shutdown does not check owner.running.
                owner.stopXmr();
                if (this.owner.webServer != null) {
                    this.owner.webServer.stop();
                    // Nulling the reference means a later kind 2 run skips stopping the web server
                    // again.
                    this.owner.webServer = null;
                }
                break;
            case 3:
                owner.executingAction = false;
                break;
            default:
                LogManager.getLogger("XFA:DisplayManager").debug("updateSchedule: updating");
                ScheduleManager scheduleManager = new ScheduleManager(owner.player.getApplicationContext(), owner.adspaceManager, owner.statManager, owner.defaultLayout);
                LayoutManager layoutManager = owner.layoutManager;
                ArrayList currentSchedule = layoutManager.schedule;
                ArrayList currentLayouts = owner.scheduledLayouts;
                ArrayList currentSyncEvents;
                // The sync list is read under layoutManager.lock, while the other current lists
                // are read without it.
                synchronized (layoutManager.lock) {
                    currentSyncEvents = layoutManager.syncSchedule;
                }
                ArrayList actionQueue = owner.actionQueue;
                Layout currentLayout = owner.layoutManager.currentLayout;
                // No current layout is reported to the ScheduleManager as layout id 0.
                int currentLayoutId = currentLayout == null ? 0 : currentLayout.layoutId;
                ArrayList schedules = scheduleManager.schedules;
                Context context = scheduleManager.context;
                LocalDateTime now = new LocalDateTime();
                scheduleManager.currentLayoutId = currentLayoutId;
                boolean dependantsReady = false;
                boolean retrySoon = false;
                LocalDateTime nextRun = null;
                try {
                    ArrayList newSchedule = new ArrayList();
                    ArrayList newLayouts = new ArrayList();
                    ArrayList newSyncEvents = new ArrayList();
                    // Failures before the dependant check report the dependants as ready
                    dependantsReady = true;
                    boolean changed;
                    // Licence state 3 skips loading entirely and shows only the splash item,
                    // always counted as a change.
                    if (AppState.getLicenceState(context.getApplicationContext()) != 3) {
                        try {
                            scheduleManager.loadFromFile();
                        } catch (ScheduleException e) {
                            // An invalid schedule file falls back to the schedule and overlay
                            // lists now playing; they go into scheduleManager.schedules, so the
                            // checks below treat them as the loaded schedule.
                            schedules.addAll(currentSchedule);
                            schedules.addAll(currentLayouts);
                            LogManager.getLogger("XFA:ScheduleManager").info("Reused the existing schedule of %s items after invalid schedule exception", Integer.valueOf(schedules.size()));
                        }

                        EventBus.getDefault().post(new ScheduleSnapshotEvent(scheduleManager.actions));
                        EventBus.getDefault().post(new ScheduleItemsEvent(scheduleManager.dataConnectors));
                        // Expired entries are removed from owner.actionQueue itself, so they are
                        // gone for later runs too, before the rest are merged into the
                        // ScheduleManager.
                        if (actionQueue.size() > 0) {
                            Iterator actions = actionQueue.iterator();
                            while (actions.hasNext()) {
                                ScheduleEntry entry = (ScheduleEntry) actions.next();
                                if (entry.isExpired()) {
                                    actions.remove();
                                }
                            }

                            scheduleManager.addLayoutItems(actionQueue);
                        }

                        ArrayList globalDependants = scheduleManager.globalDependants;
                        if (globalDependants.size() > 0) {
                            Iterator dependants = globalDependants.iterator();
                            while (dependants.hasNext()) {
                                String dependant = (String) dependants.next();
                                // Stops at the first global dependant that DurationStore does not
                                // accept as a valid file, and reports the dependants as not ready.
                                if (!DurationStore.getInstance(context.getApplicationContext()).isValidFile(context.getApplicationContext(), dependant)) {
                                    dependantsReady = false;
                                    break;
                                }
                            }
                        }

                        changed = false;
                        Iterator scheduled = currentSchedule.iterator();
                        while (scheduled.hasNext()) {
                            // Any current item with layout id 0 forces a change, whatever the new
                            // schedule turns out to be.
                            if (((ScheduleItem) scheduled.next()).layoutId == 0) {
                                changed = true;
                                break;
                            }
                        }

                        if (schedules.size() == 0) {
                            newSchedule.add(ScheduleItem.forSplash());
                            changed = true;
                            nextRun = null;
                        } else {
                            // The next run starts at the latest end time of the loaded schedules
                            // and may later be clamped or pulled earlier by commands.
                            ArrayList items = scheduleManager.resolveActiveAndValid();
                            nextRun = ScheduleManager.latestEndTime(schedules);
                            Iterator candidates = items.iterator();
                            ScheduleItem nextItem;
                            // The next item is the first default layout; the splash item is
                            // used when none is found.
                            do {
                                if (!candidates.hasNext()) {
                                    nextItem = ScheduleItem.forSplash();
                                    break;
                                }
                                nextItem = (ScheduleItem) candidates.next();
                            } while (!nextItem.isDefaultLayout);

                            // NextRunEvent is posted only when the chosen item differs from the
                            // one stored on this ScheduleManager.
                            if ((scheduleManager.adspaceSchedule == null) || (!scheduleManager.adspaceSchedule.equals(nextItem))) {
                                scheduleManager.adspaceSchedule = nextItem;
                                NextRunEvent nextRunEvent = new NextRunEvent();
                                nextRunEvent.item = scheduleManager.adspaceSchedule;
                                EventBus.getDefault().post(nextRunEvent);
                            }

                            boolean adspaceEnabled = Configuration.isAdspaceEnabled;
                            AdspaceExchangeManager adspace = scheduleManager.adspace;
                            ScheduleItem adspaceItem;
                            // Adspace is switched on and asked for a spot only when it is enabled
                            // in Configuration and a manager exists; otherwise an existing manager
                            // is switched off and no spot is passed on.
                            if (adspaceEnabled && adspace != null) {
                                adspace.setEnabled(true);
                                adspaceItem = scheduleManager.resolveAdspaceSpot();
                            } else {
                                if (adspace != null) {
                                    adspace.setEnabled(false);
                                }

                                adspaceItem = null;
                            }

                            newLayouts = ScheduleManager.selectOverlays(items);
                            // An active overlay makes the assessment repeat after 10 seconds
                            // rather than waiting for the normal next run.
                            if (newLayouts.size() > 0) {
                                Iterator layouts = newLayouts.iterator();
                                while (layouts.hasNext()) {
                                    if (((ScheduleItem) layouts.next()).active) {
                                        retrySoon = true;
                                        break;
                                    }
                                }
                            }

                            newSchedule = new ArrayList();
                            Iterator activeItems = items.iterator();
                            while (activeItems.hasNext()) {
                                ScheduleItem item = (ScheduleItem) activeItems.next();
                                // Items flagged isOverlay are never part of the active
                                // schedule.
                                if ((item.active) && (!item.isOverlay)) {
                                    newSchedule.add(item);
                                }
                            }

                            // Normal and interrupt layouts, grouped by cycle and with the adspace
                            // spot, are used only when no active non-overlay item exists; active
                            // items win but force a 10-second re-check.
                            if (newSchedule.size() <= 0) {
                                newSchedule = scheduleManager.resolveNormalAndInterrupts(ScheduleManager.groupByCycle(items), adspaceItem);
                            } else {
                                retrySoon = true;
                            }

                            // Non-followers keep the empty sync list, so a follower that stops
                            // following shows a change when its old sync events differ.
                            if (Configuration.isSyncFollower()) {
                                newSyncEvents = ScheduleManager.selectSyncEvents(items);
                            }
                        }

                        // Each list is compared with equals; the first difference marks the
                        // assessment as changed and skips the remaining checks.
                        if (!changed && !newSchedule.equals(currentSchedule)) {
                            changed = true;
                        }
                        if (!changed && !newLayouts.equals(currentLayouts)) {
                            changed = true;
                        }
                        if (!changed && !newSyncEvents.equals(currentSyncEvents)) {
                            changed = true;
                        }
                    } else {
                        newSchedule.add(ScheduleItem.forSplash());
                        changed = true;
                        nextRun = null;
                    }

                    if (changed) {
                        LogManager.getLogger("XFA:ScheduleManager").debug("assessSchedule: Schedules are different - will post ScheduleChangeNotifyEvent");
                        ScheduleChangeEvent changeEvent = new ScheduleChangeEvent();
                        // The event carries the new lists; the owner's current lists are not
                        // touched here.
                        changeEvent.entries = newSchedule;
                        changeEvent.items = newLayouts;
                        changeEvent.schedules = newSyncEvents;
                        EventBus.getDefault().post(changeEvent);
                    }
                    // Caps how far ahead the next check may be: with now 10:00, a latest end of
                    // 10:20 or none gives 10:05, while 10:12 is kept.
                    if (nextRun == null || nextRun.isAfter(now.plusMinutes(15))) {
                        nextRun = now.plusMinutes(5);
                    }
                    Iterator commands = scheduleManager.commands.iterator();
                    while (commands.hasNext()) {
                        Command2 command = (Command2) commands.next();
                        if (!command.executed) {
                            // Commands more than a minute overdue are skipped and never run; with
                            // now 10:00:00, runAt 09:58:50 is skipped and 09:59:30 runs.
                            if (command.runAt.isBefore(now.minusMinutes(1))) continue;
                            // Runs anything due within the next 10 seconds, so runAt 10:00:08 runs
                            // on this pass.
                            if (command.runAt.isBefore(now.plusSeconds(10))) {
                                try {
                                    Context commandContext = context.getApplicationContext();
                                    Command toRun = Configuration.getCommand(command.code);
                                    Dispatcher.runCommand(new CommandTask(commandContext, 0, toRun));
                                    command.executed = true;
                                    // Marks the command in the object and records its key in the
                                    // static ran set.
                                    Command2.ran.add(command.key());
                                } catch (NoSuchElementException e) {
                                    // An unknown command code is reported and the command stays
                                    // unexecuted, so it is tried again on later passes until it is
                                    // more than a minute overdue.
                                    Dispatcher.report(new LogEntry(context.getApplicationContext(), 1, "ScheduleManager - assessSchedule", "Unable to run command with code: " + command.code + ". " + e.getMessage()), true);
                                }
                                continue;
                            }
                            // A later command pulls the next check forward to its time: with
                            // nextRun 10:05 and runAt 10:03, the alarm is set for 10:03.
                            if (!command.runAt.isBefore(nextRun)) continue;
                            nextRun = command.runAt;
                        }
                    }
                } catch (Exception e) {
                    LogManager.getLogger("XFA:ScheduleManager").info("assessSchedule: unexpected error, will try again, e = %s", e.getMessage());
                    // Any failure in the assessment schedules a retry in 10 seconds; the alarm and
                    // update event below are still sent.
                    nextRun = new LocalDateTime().plusSeconds(10);
                }
                // retrySoon overrides every earlier choice, including a nearer command time; a
                // next run already in the past becomes five minutes from now.
                if (retrySoon) {
                    nextRun = new LocalDateTime().plusSeconds(10);
                } else if (nextRun.isBefore(now)) {
                    nextRun = now.plusMinutes(5);
                }
                LogManager.getLogger("XFA:ScheduleManager").debug("assessSchedule: next run date is %s", nextRun.toString(scheduleManager.dateParser));
                Context alarmContext = context.getApplicationContext();
                int requestCode = ScheduleChangeReceiver.requestCode;
                // The same request code and intent are used on every run, so each alarm replaces
                // the one armed before.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(alarmContext, requestCode, new Intent(alarmContext, ScheduleChangeReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                AlarmManager alarm = (AlarmManager) alarmContext.getSystemService("alarm");
                // On Android 12 and later, an app without exact-alarm permission gets the inexact
                // form, which lets the system delay the wake-up; the exact call is used otherwise.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && alarm.canScheduleExactAlarms() == false) {
                    alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextRun.toDateTime().getMillis(), pendingIntent);
                } else {
                    alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextRun.toDateTime().getMillis(), pendingIntent);
                }
                ScheduleUpdateEvent updateEvent = new ScheduleUpdateEvent();
                // Carries the loaded schedules rather than the resolved active list sent in the
                // change event.
                updateEvent.entries = schedules;
                // enabled carries dependantsReady, so it stays true when assessment failed before
                // the dependant check.
                updateEvent.enabled = dependantsReady;
                updateEvent.nextCheck = nextRun;
                EventBus.getDefault().post(updateEvent);
                // Cleared last, after the alarm and update event, on both the success and failure
                // paths.
                owner.scheduleUpdatePending = false;
                return;
        }
    }
}
