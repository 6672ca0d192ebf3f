package com.arcserve.cloud.exception;

/**
 * Stand-in (cloud provider library): a failed cloud call, with the cloud's error code (for
 * example "AuthFailure").
 */
public class CloudException extends Exception {
	private static final long serialVersionUID = 1L;
	private final String errorCode;

	public CloudException(String errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
