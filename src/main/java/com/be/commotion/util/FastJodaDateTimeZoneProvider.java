package com.be.commotion.util;

import org.joda.time.DateTimeZone;
import org.joda.time.tz.Provider;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Joda time zone provider backed by the platform's java.util.TimeZone, so Joda never loads its
 * own zone data files, which is slow on a device. Zones keep their daylight saving rules.
 */
public class FastJodaDateTimeZoneProvider implements Provider {

	private static final Set<String> AVAILABLE_IDS;

	static {
		Set<String> ids = new HashSet<String>(Arrays.asList(TimeZone.getAvailableIDs()));
		// Joda refuses a provider without UTC.
		ids.add("UTC");
		AVAILABLE_IDS = Collections.unmodifiableSet(ids);
	}

	/**
	 * Installs this provider for all of Joda; call before building any zoned Joda object.
	 */
	public static void setProvider() {
		DateTimeZone.setProvider(new FastJodaDateTimeZoneProvider());
	}

	@Override
	public DateTimeZone getZone(String id) {
		if ("UTC".equals(id)) {
			return DateTimeZone.UTC;
		}
		// DateTimeZone.forTimeZone would ask this provider again, so the zone is wrapped here.
		return AVAILABLE_IDS.contains(id) ? new PlatformZone(TimeZone.getTimeZone(id)) : null;
	}

	@Override
	public Set<String> getAvailableIDs() {
		return AVAILABLE_IDS;
	}

	/**
	 * A Joda zone answering from a java.util.TimeZone. TimeZone lists no transitions, so they are
	 * found by checking the offset a week at a time for up to a year, then halving the step down to
	 * the millisecond.
	 */
	private static final class PlatformZone extends DateTimeZone {

		private static final long WEEK = 7L * 24 * 60 * 60 * 1000;
		private static final int WEEKS_SEARCHED = 53;

		private final TimeZone mZone;

		PlatformZone(TimeZone zone) {
			super(zone.getID());
			mZone = zone;
		}

		@Override
		public String getNameKey(long instant) {
			return mZone.getDisplayName(mZone.inDaylightTime(new Date(instant)), TimeZone.SHORT, Locale.ENGLISH);
		}

		@Override
		public int getOffset(long instant) {
			return mZone.getOffset(instant);
		}

		/**
		 * Read through a Calendar, the only TimeZone view that gives the standard offset of past
		 * dates rather than today's.
		 */
		@Override
		public int getStandardOffset(long instant) {
			Calendar calendar = Calendar.getInstance(mZone);
			calendar.setTimeInMillis(instant);
			return calendar.get(Calendar.ZONE_OFFSET);
		}

		/**
		 * Even zones without daylight saving have changed their offset in the past.
		 */
		@Override
		public boolean isFixed() {
			return false;
		}

		@Override
		public long nextTransition(long instant) {
			return findTransition(instant, WEEK);
		}

		@Override
		public long previousTransition(long instant) {
			return findTransition(instant, -WEEK);
		}

		/**
		 * @return Looking forward, the first millisecond of the next offset; looking backward, the
		 *         last millisecond of the previous one, as Joda's own zones answer; instant itself
		 *         when the offset does not change within the search
		 */
		private long findTransition(long instant, long step) {
			int offset = getOffset(instant);
			long from = instant;
			for (int i = 0; i < WEEKS_SEARCHED; i++) {
				long to = from + step;
				if ((to > from) != (step > 0)) {
					break; // past the end of time
				}
				if (getOffset(to) != offset) {
					// from keeps the original offset and to the other one; close in on the change.
					while (Math.abs(to - from) > 1) {
						long middle = from + (to - from) / 2;
						if (getOffset(middle) == offset) {
							from = middle;
						} else {
							to = middle;
						}
					}
					return to;
				}
				from = to;
			}
			return instant;
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof PlatformZone && getID().equals(((PlatformZone) other).getID());
		}
	}
}
