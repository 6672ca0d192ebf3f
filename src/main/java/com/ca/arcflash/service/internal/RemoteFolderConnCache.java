package com.ca.arcflash.service.internal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One lock per remote folder, held while a share is connected, used and disconnected, so two
 * callers do not drop each other's connection.
 */
public class RemoteFolderConnCache {
	private static final RemoteFolderConnCache instance = new RemoteFolderConnCache();

	private final Map<String, Lock> locks = new ConcurrentHashMap<String, Lock>();

	public static RemoteFolderConnCache getInstance() {
		return instance;
	}

	/**
	 * The lock of the folder; null for no folder.
	 */
	public Lock getLockByPath(String path) {
		if (path == null) {
			return null;
		}
		// Lower-cased so paths differing only in case share one lock; computeIfAbsent makes at
		// most one per path, and locks are never removed.
		return locks.computeIfAbsent(path.toLowerCase(), p -> new ReentrantLock());
	}
}
