package com.ca.arcflash.webservice.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Named thread pools, each made on first use; their threads do not keep the service running.
 */
public class TheadPoolManager {
	private static final Map<String, ExecutorService> pools = new ConcurrentHashMap<String, ExecutorService>();

	public static ExecutorService getThreadPool(String name) {
		// computeIfAbsent makes exactly one pool per name, even when first calls come in at the
		// same time. Every thread of a pool carries the pool's name.
		return pools.computeIfAbsent(name, n -> Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, n);
			// Daemon threads do not keep the JVM running after the other threads end.
			thread.setDaemon(true);
			return thread;
		}));
	}
}
