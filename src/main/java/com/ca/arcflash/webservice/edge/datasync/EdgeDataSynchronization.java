package com.ca.arcflash.webservice.edge.datasync;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Tells the console that the agent's data changed: the flag is set here and the next sync with
 * the console clears it.
 */
public class EdgeDataSynchronization {
	/**
	 * Atomic, so threads can set it at the same time without taking a lock.
	 */
	private static final AtomicBoolean syncDataFlag = new AtomicBoolean();

	/**
	 * Setting it again before the next sync changes nothing, because one sync covers every change
	 * made before it.
	 */
	public static void SetSyncDataFlag() {
		syncDataFlag.set(true);
	}

}
