package com.ca.arcflash.jobscript.failover;

/**
 * The hypervisor or cloud a standby VM runs on. The native engine is given the ordinal.
 */
public enum VirtualizationType {
	/**
	 * The native engine gets the ordinal, so reordering or inserting a value changes what it
	 * receives.
	 */
	HyperV, VMwareESX, VMwareVirtualCenter, AmazonEC2, MSAzure
}
