package com.ca.arcflash.rps.webservice.data.datastore;

/**
 * The health of a recovery point server data store.
 */
public enum DataStoreHealthStatus {
	/**
	 * Declaration order fixes the ordinals; UNKNOWN is 0.
	 */
	UNKNOWN, RED, YELLOW, GREEN
}
