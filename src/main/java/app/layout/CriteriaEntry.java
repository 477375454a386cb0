/*
 * Holds one criterion value whose expiry is fixed when it is built, ttl seconds after the current
 * local time.
 */
package app.layout;

import org.joda.time.LocalDateTime;

public final class CriteriaEntry {
	public final LocalDateTime expiry;
	public String value;

	public CriteriaEntry(final int ttl) {
		expiry = new LocalDateTime().plusSeconds(ttl);
	}

	// is this entry expired, or still valid?
	public final boolean isExpired() {
		return (expiry == null) ? false : expiry.isBefore(new LocalDateTime());
	}
}
