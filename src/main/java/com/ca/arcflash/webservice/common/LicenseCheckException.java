package com.ca.arcflash.webservice.common;

/**
 * The licence of a job could not be checked.
 */
public class LicenseCheckException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Thrown when there is no hypervisor host to check.
	 */
	public LicenseCheckException(String message) {
		super(message);
	}
}
