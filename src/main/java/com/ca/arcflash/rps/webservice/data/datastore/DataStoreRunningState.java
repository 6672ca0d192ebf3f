package com.ca.arcflash.rps.webservice.data.datastore;

/**
 * The running state of a recovery point server data store; the overall status number of the
 * server is the ordinal.
 */
public enum DataStoreRunningState {
	UNKNOWN, RUNNING, STOPPED, DELETED;

	public static DataStoreRunningState parseInt(int value) {
		DataStoreRunningState[] states = values();
		// A negative number or 4 and above maps to UNKNOWN rather than throwing.
		return value >= 0 && value < states.length ? states[value] : UNKNOWN;
	}
}
