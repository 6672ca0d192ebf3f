package com.ca.arcflash.webservice.service;

/**
 * A failure of a service call, with the FlashServiceErrorCode that tells the caller what went
 * wrong.
 */
public class ServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	private final String errorCode;

	public ServiceException(String message, String errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
