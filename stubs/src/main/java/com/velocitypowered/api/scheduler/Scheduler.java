// Stand-in for the Velocity proxy's API (the host is not served from Maven Central): only what the plug-in uses.
package com.velocitypowered.api.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Runs plug-in tasks after a delay and then at a repeat interval, on daemon threads. */
public final class Scheduler {
	private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1, task -> {
		Thread thread = new Thread(task, "proxy-scheduler");
		thread.setDaemon(true);
		return thread;
	});

	public TaskBuilder buildTask(Object plugin, Runnable task) {
		return new TaskBuilder(task);
	}

	public final class TaskBuilder {
		private final Runnable task;
		private long delayMillis;
		private long repeatMillis;

		private TaskBuilder(Runnable task) {
			this.task = task;
		}

		public TaskBuilder delay(long time, TimeUnit unit) {
			delayMillis = unit.toMillis(time);
			return this;
		}

		public TaskBuilder repeat(long time, TimeUnit unit) {
			repeatMillis = unit.toMillis(time);
			return this;
		}

		public ScheduledTask schedule() {
			if (repeatMillis > 0) {
				return new ScheduledTask(executor.scheduleAtFixedRate(task, delayMillis, repeatMillis, TimeUnit.MILLISECONDS));
			}
			return new ScheduledTask(executor.schedule(task, delayMillis, TimeUnit.MILLISECONDS));
		}
	}
}
