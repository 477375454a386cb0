/*
 * Keeps named criteria values with time limits and decides whether schedule criteria hold against
 * them. addOrReplace stores a value under a metric key with a TTL. isActive and isAllActive
 * compare a Criterion with the unexpired stored value, getExpiry exposes the expiry, and
 * reportUnexpired copies live entries into a StatusReport. The store's concrete type depends on
 * the constructor kind, so the map methods need a map-backed instance, such as the shared one from
 * getInstance, while addId and snapshot need kind 4.
 */
package app.layout;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.LocalDateTime;

import app.runnables.ActionRunnable;
import data.ReportEntry;
import data.StatusReport;
import uk.org.galrivio.log.LogManager;

public final class CriteriaManager {
	/**
	 * Shared instance, created lazily by getInstance with kind 0, so its store is a map.
	 */
	public static CriteriaManager instance;
	public Object store;
	public boolean frozen;
	public boolean weatherRequests;

	// kind 4 collects ids in a SparseBooleanArray; any other kind holds criteria by key
	public CriteriaManager(int kind) {
		switch (kind) {
		case 4:
			this.store = new SparseBooleanArray();
			return;
		default:
			frozen = true;
			this.store = new HashMap<String, CriteriaEntry>();
			return;
		}
	}

	public static synchronized CriteriaManager getInstance() {
		if (instance == null) {
			LogManager.getLogger("CriteriaManager").debug("getInstance: creating new instance");
			instance = new CriteriaManager(0);
		}
		return instance;
	}

	public void addId(final int id) {
		r0.a_2.k(!frozen);
		((SparseBooleanArray) this.store).append(id, true);
	}

	/**
	 * An existing key is overwritten, and its expiry restarts from now with the new ttl.
	 */
	public void addOrReplace(final String key, final int ttl, final String value) {
		LogManager.getLogger("CriteriaManager").debug("addOrReplace: setting %s with value %s, ttl: %s", key, value,
				ttl);
		CriteriaEntry newEntry = new CriteriaEntry(ttl);
		newEntry.value = value;
		final HashMap<String, CriteriaEntry> criteria = (HashMap<String, CriteriaEntry>) store;
		criteria.put(key, newEntry);
	}

	public o0.k_2 snapshot() {
		r0.a_2.k(!frozen);
		frozen = true;
		return new o0.k_2((SparseBooleanArray) this.store);
	}

	public void reportUnexpired(StatusReport status) {
		final HashMap<String, CriteriaEntry> criteria = (HashMap<String, CriteriaEntry>) this.store;
		for (Map.Entry<String, CriteriaEntry> criterion : criteria.entrySet()) {
			final CriteriaEntry entry = criterion.getValue();
			if (!entry.isExpired()) {
				// Example: key "weather" and value "rain" give the tag "CRITERIA|weather:rain",
				// reported with count 1 and duration 0.
				String criteriaData = "CRITERIA|" + criterion.getKey() + ":" + entry.value;
				ReportEntry reportEntry = new ReportEntry();
				reportEntry.tag = criteriaData;
				reportEntry.duration = 0;
				reportEntry.count = 1;
				status.entries.add(reportEntry);
			}
		}
	}

	/**
	 * Throws "Criteria not active" when the key was never stored and "Criteria expired" when its
	 * entry is null or past expiry; otherwise it returns that entry's expiry.
	 */
	public LocalDateTime getExpiry(String key) throws Exception {
		final HashMap<String, CriteriaEntry> criteria = (HashMap<String, CriteriaEntry>) this.store;
		if (criteria.containsKey(key)) {
			CriteriaEntry data = criteria.get(key);
			if (data == null || data.isExpired()) {
				throw new Exception("Criteria expired");
			}
			return data.expiry;
		}
		throw new Exception("Criteria not active");
	}

	/**
	 * Every criterion must pass, and an empty list returns true. A criterion whose check throws is
	 * logged and skipped, so it does not make the result false.
	 */
	public boolean isAllActive(ArrayList<Criterion> criteria) {
		for (Criterion criterion : criteria) {
			try {
				if (!isActive(criterion)) {
					return false;
				}
			} catch (Exception e) {
				LogManager.getLogger("CriteriaManager").warn("isActive: check failed for %s", criterion.metric);
			}
		}
		return true;
	}

	/**
	 * First resolves the stored value for the metric. A missing key, a null entry or an expired
	 * entry leaves it null and the criterion fails, and so does a null expected value.
	 */
	public boolean isActive(final Criterion criterion) {
		final HashMap<String, CriteriaEntry> criteria = (HashMap<String, CriteriaEntry>) this.store;
		String value = null;
		if (!criteria.containsKey(criterion.metric)) {
			LogManager.getLogger("CriteriaManager").debug("getValue: %s, key does not exist, size %s",
					criterion.metric, criteria.size());
		} else {
			final CriteriaEntry data = criteria.get(criterion.metric);
			if (data == null) {
				LogManager.getLogger("CriteriaManager").debug("getValue: %s, key is null", criterion.metric);
			} else {
				if (data.isExpired()) {
					LogManager.getLogger("CriteriaManager").debug("getValue: %s, key expired", criterion.metric);
				} else {
					value = data.value;
				}
			}
		}
		if (value == null) {
			LogManager.getLogger("CriteriaManager").debug("isActive: null or expired stored value for %s",
					criterion.metric);
			return false;
		}
		if (criterion.value == null) {
			LogManager.getLogger("CriteriaManager").debug("isActive: null schedule value for %s", criterion.metric);
			return false;
		}
		LogManager.getLogger("CriteriaManager").debug(
				"isActive: testing %s with %s and condition %s against %s", criterion.metric,
				criterion.value, criterion.condition, value);
		try {
			switch (criterion.condition) {
			// "set" passes for any unexpired stored value, whatever the expected value is.
			case "set":
				return true;
			case "eq":
				return criterion.value.equals(value);
			case "neq":
				return !criterion.value.equals(value);
			// Tests whether the expected value contains the stored one: expected "north,south"
			// with stored "south" passes.
			case "contains":
				return criterion.value.contains(value);
			case "ncontains":
				return !criterion.value.contains(value);
			// Numeric conditions put the stored value on the left, so stored "5" against expected
			// "10" passes "lt" and "lte". Non-integer text on either side goes to the
			// NumberFormatException branch and fails.
			case "lt":
				return Integer.parseInt(value) < Integer.parseInt(criterion.value);
			case "lte":
				return Integer.parseInt(value) <= Integer.parseInt(criterion.value);
			case "gte":
				return Integer.parseInt(value) >= Integer.parseInt(criterion.value);
			case "gt":
				return Integer.parseInt(value) > Integer.parseInt(criterion.value);
			default:
				LogManager.getLogger("CriteriaManager").error("isActive: %s, unknown condition %s",
						criterion.metric, criterion.condition);
				return false;
			}
		} catch (NumberFormatException nfe) {
			LogManager.getLogger("CriteriaManager").error("isActive: %s, unable to parse integer for comparison.",
					criterion.metric);
			return false;
		}
	}

	// runs the follow-up action on the main thread after one second
	public void scheduleRefresh() {
		Handler requestHandler = new Handler(Looper.getMainLooper());
		requestHandler.postDelayed(new ActionRunnable(this, 0), 1000L);
	}

	public CriteriaManager() {}
}
