// Stand-in for the Velocity proxy's API (the host is not served from Maven Central): only what the plug-in uses.
package com.velocitypowered.api.scheduler;

import java.util.concurrent.Future;

/** A task handed to the scheduler; cancel() stops its next runs. */
public final class ScheduledTask {
	private final Future<?> future;

	ScheduledTask(Future<?> future) {
		this.future = future;
	}

	public void cancel() {
		future.cancel(false);
	}
}
