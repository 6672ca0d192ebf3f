package com.ca.arcflash.service.common;

/**
 * The fault a service call ends with, carrying the FlashServiceErrorCode of what went wrong.
 */
public class AxisFault extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Stored as given, null included; getMessage() returns the message, not the code.
	 */
	private final String errorCode;

	public AxisFault(String message, String errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	/**
	 * Same as the constructor: it wraps no other exception, only the message and code.
	 */
	public static AxisFault fromAxisFault(String message, String errorCode) {
		return new AxisFault(message, errorCode);
	}

	public String getErrorCode() {
		return errorCode;
	}
}
