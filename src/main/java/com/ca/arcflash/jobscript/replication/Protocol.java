package com.ca.arcflash.jobscript.replication;

/**
 * The kinds of replication destination.
 */
public enum Protocol {
	/**
	 * Ordinals 1 to 4 match VirtualizationType's in meaning, but 0 is HeartBeatMonitor here and
	 * HyperV there.
	 */
	HeartBeatMonitor,
	VMwareESX,
	VMwareVCenter,
	AmazonEC2,
	MSAzure
}
