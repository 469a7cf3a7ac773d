/*
 * Computes how long to wait before the next update check from a schedule name and the last check
 * time.
 */
package ru.melredor.shadowlantern;

import java.util.concurrent.TimeUnit;

final class UpdateCheckPolicy {
	static long interval(String schedule) {
		switch (schedule) {
			case "hour": return TimeUnit.HOURS.toMillis(1);
			case "sixHours": return TimeUnit.HOURS.toMillis(6);
			default: return TimeUnit.DAYS.toMillis(1);
		}
	}

	static long waitMillis(String schedule, boolean immediate, boolean ready, long lastChecked, long now) {
		if (immediate && ready) return 0;
		if (schedule.equals("manual")) return Long.MAX_VALUE;
		// A missing or future timestamp means a check is due now
		if (lastChecked > 0 && lastChecked <= now) return Math.max(0, interval(schedule) - (now - lastChecked));
		return 0;
	}

	private UpdateCheckPolicy() {}
}
