package com.ca.arcflash.instantvm;

/**
 * The hypervisor an instant VM runs on.
 */
public enum HypervisorType {
	/**
	 * JAXB writes these constant names as the XML values, so renaming one stops stored scripts
	 * from reading back.
	 */
	HYPERV, VMWARE
}
