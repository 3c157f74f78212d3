package com.mivorio.dev230101.app279728;

/** A task that a screen posts to run later. */
public class DelayedRunnable implements Runnable {
	private final Runnable task;

	public DelayedRunnable(Runnable task) {
		this.task = task;
	}

	@Override
	public void run() {
		// The task runs on the calling thread. A null task fails here, not in the constructor.
		task.run();
	}
}
