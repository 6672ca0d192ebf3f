package com.ca.arcflash.jobscript.alert;

/**
 * The virtual standby events an alert mail is sent for.
 */
public enum AlertType {
	/**
	 * JAXB writes these by name, so renaming one breaks saved scripts.
	 */
	FailoverFailure, ConversionFailed, VMHostNotReachable
}
