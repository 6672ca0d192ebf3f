package com.ca.ha.webservice.jni;

/**
 * Stand-in for the failure the native Hyper-V library reports.
 */
public class HyperVException extends Exception {
	private static final long serialVersionUID = 1L;

	public HyperVException(String message) {
		super(message);
	}
}
