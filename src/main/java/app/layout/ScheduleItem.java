/*
 * Describes one schedulable entry: what to show, when, at what priority, and under which criteria
 * and location limits. Factory methods build default layout and splash entries. getDuration fills
 * in a missing duration from DurationStore, and checkLocation tests the device position against
 * the entry's location key, caching by point. Equality and hashing rest on a key that is cached on
 * first use.
 */
package app.layout;

import android.content.Context;

import com.cocoahero.android.geojson.Point;

import java.util.ArrayList;
import java.util.Hashtable;

import app.geo.GeoUtils;

import org.joda.time.LocalDateTime;
import org.json.JSONException;

/**
 * Because equals and hashCode use the cached key, the fields that feed it must be set before the
 * item is compared or placed in a hash-based collection.
 */
public final class ScheduleItem {
	public String key = null;
	public String type = null;
	public int layoutId;
	public int scheduleId;
	public String fileName = null;
	public ArrayList<String> dependents = null;
	public int offset = 0;
	public int shareOfVoice = 0;
	public int duration = 0;
	public String tag = "0";
	public boolean active;
	public boolean isSyncEvent = false;
	public boolean isOverlay;
	public int priority;
	public String locationKey = "";
	public boolean usesLocation;
	public boolean lastResult = true;
	public Point lastPoint;
	public boolean checked = false;
	public boolean isCyclePlayback = false;
	public boolean isDefaultLayout;
	public boolean visible;
	public String groupKey = "";
	public int playCount = 0;
	public final ArrayList<ScheduleItem> children = new ArrayList<>();
	public int maxPlaysPerHour = 0;
	public final ArrayList<Criterion> criteria = new ArrayList<>();
	public boolean runnable = false;
	public LocalDateTime fromDate;
	public LocalDateTime toDate;
	public int secondsScheduled = 0;
	public boolean isAdSpace = false;
	public boolean valid;

	public static ScheduleItem forLayout(final int layoutId) {
		ScheduleItem si = new ScheduleItem();
		si.type = "layout";
		si.layoutId = layoutId;
		si.scheduleId = 0;
		// Layout 12 gives the file name "12.xlf". The dates run from today's midnight to the same
		// midnight a year later.
		si.fileName = layoutId + ".xlf";
		si.active = false;
		si.isOverlay = false;
		si.priority = 0;
		si.isDefaultLayout = true;
		si.visible = true;
		si.duration = 10;
		si.fromDate = new LocalDateTime().withTime(0, 0, 0, 0);
		si.toDate = new LocalDateTime().withTime(0, 0, 0, 0).plusYears(1);
		si.runnable = true;
		return si;
	}

	public static ScheduleItem forSplash() {
		ScheduleItem builtin = new ScheduleItem();
		builtin.type = "splash";
		builtin.layoutId = 0;
		builtin.scheduleId = 0;
		builtin.fileName = "0.xlf";
		builtin.active = false;
		builtin.isOverlay = false;
		builtin.priority = 0;
		builtin.isDefaultLayout = true;
		builtin.visible = true;
		builtin.duration = 10;
		builtin.fromDate = new LocalDateTime().withTime(0, 0, 0, 0);
		builtin.toDate = new LocalDateTime().withTime(0, 0, 0, 0).plusYears(1);
		builtin.runnable = true;
		return builtin;
	}

	public final int getDuration(Context context) {
		// A duration of zero or below is resolved once and written back, so later calls return it
		// directly.
		if (this.duration <= 0) {
			Hashtable layoutDurations = DurationStore.getInstance(context).layoutDurations;
			int layoutDuration;
			// fall back to 60 when no duration is known for this layout
			try {
				// Example: duration 0 with layoutId 7 and no table entry gives 60, and an entry of
				// 45 gives 45. A null table or a null stored value also yields 60 through the
				// catch.
				if (layoutDurations.containsKey(this.layoutId)) {
					layoutDuration = (Integer) layoutDurations.get(this.layoutId);
				} else {
					layoutDuration = 60;
				}
			} catch (NullPointerException e) {
				layoutDuration = 60;
			}
			this.duration = layoutDuration;
		}
		return this.duration;
	}

	public final boolean checkLocation() throws JSONException {
		if (!this.usesLocation) {
			return true;
		}
		// When the item uses location but location is disabled, the item never passes.
		if (!LocationState.enabled) {
			return false;
		}
		Point current = new Point(LocationState.lastLocation.getLatitude(), LocationState.lastLocation.getLongitude(),
				LocationState.lastLocation.getAltitude());
		// GeoUtils.isInside runs only when the position differs from the last one checked;
		// otherwise the previous result is reused. lastResult starts as true.
		boolean update = this.lastPoint == null || !this.lastPoint.equals(current);
		if (update) {
			this.lastResult = GeoUtils.isInside(current, this.locationKey);
			this.lastPoint = current;
		}
		return this.lastResult;
	}

	public final boolean hasShareOfVoice() {
		return this.shareOfVoice > 0;
	}

	public final boolean isRunnable() {
		return this.runnable;
	}

	@Override
	public final boolean equals(Object that) {
		if (this == that)
			return true;
		if (!(that instanceof ScheduleItem))
			return false;
		ScheduleItem thatItem = (ScheduleItem) that;
		return thatItem.getKey().equals(this.getKey());
	}

	@Override
	public final int hashCode() {
		return this.getKey().hashCode();
	}

	/**
	 * The key is built on first use and cached, so fields changed afterwards do not alter it.
	 * Example: scheduleId 0, type "layout", layoutId 5, isDefaultLayout true, shareOfVoice 0,
	 * tag "0" gives "0layout5true" + fromDate + toDate + "0_0".
	 */
	public final String getKey() {
		if (this.key == null) {
			this.key = (this.scheduleId + this.type + this.layoutId + this.isDefaultLayout
					+ this.fromDate + this.toDate + this.shareOfVoice + "_" + this.tag);
			// Overlays append their offset, so two overlays of the same layout that differ only in
			// offset get distinct keys.
			if (this.isOverlay) {
				this.key = this.key + "_" + this.offset;
			}
		}
		return this.key;
	}
}
