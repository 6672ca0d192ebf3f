package com.ca.arcflash.webservice.data;

/**
 * The health of a data store as the service reports it.
 */
public enum RpsDataStoreHealthStatus {
	/**
	 * ordinal() and compareTo follow this order, with UNKNOWN lowest and GREEN highest.
	 */
	UNKNOWN, RED, YELLOW, GREEN
}
