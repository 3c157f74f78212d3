package com.mivorio.dev230101.app279728;

import java.util.Locale;

public final class TimeFormat {
	private TimeFormat() {
	}

	/** Milliseconds as m:ss, or h:mm:ss from an hour on. */
	public static String format(int millis) {
		// Negative times show as "0:00". 61000 gives "1:01", and 3723000 gives "1:02:03".
		int seconds = Math.max(0, millis) / 1000;
		int hours = seconds / 3600;
		if (hours > 0) return String.format(Locale.ROOT, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
		return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
	}
}
