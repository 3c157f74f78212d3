package com.mivorio.dev230101.app279728;

import java.util.concurrent.atomic.AtomicInteger;

public final class NotificationIds {
	/**
	 * Ids start at 1001. The counter lives in memory, so ids repeat after a process restart.
	 */
	private static final AtomicInteger lastId = new AtomicInteger(1000);

	private NotificationIds() {
	}

	/** A new id on each call, for notifications and PendingIntent request codes. */
	public static int nextId() {
		return lastId.incrementAndGet();
	}
}
