package com.brareno.core.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's one shared pool for network and other background work. Its threads are daemons, so
 * they never keep the process alive.
 */
public class PPWorkThread {
	private static final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
		final Thread thread = new Thread(runnable, "PPWorkThread");
		thread.setDaemon(true);
		return thread;
	});

	public static ExecutorService getExecutor() {
		return executor;
	}
}
