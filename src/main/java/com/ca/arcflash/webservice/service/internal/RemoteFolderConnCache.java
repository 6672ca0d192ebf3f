package com.ca.arcflash.webservice.service.internal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Locks of remote folders, one per path (case ignored), so that one connection to a folder is
 * made at a time.
 */
public class RemoteFolderConnCache {
	private static final RemoteFolderConnCache instance = new RemoteFolderConnCache();

	private final Map<String, Lock> locks = new ConcurrentHashMap<String, Lock>();

	public static RemoteFolderConnCache getInstance() {
		return instance;
	}

	public Lock getLockByPath(String path) {
		// Lower-cased, so paths that differ only in case share one lock; a null path maps to the
		// key "null". computeIfAbsent gives one lock per key even with concurrent callers, and
		// locks are never removed.
		return locks.computeIfAbsent(String.valueOf(path).toLowerCase(), p -> new ReentrantLock());
	}
}
