package com.ca.arcflash.webservice.service;

/**
 * A failure of a service call, with the FlashServiceErrorCode that tells the caller what went
 * wrong.
 */
public class ServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	private final String errorCode;
	private Object[] multipleArguments;

	public ServiceException(String message, String errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public ServiceException(String errorCode) {
		this(errorCode, errorCode);
	}

	public ServiceException(String errorCode, Object[] multipleArguments) {
		this(errorCode, errorCode, multipleArguments);
	}

	public ServiceException(String message, String errorCode, Object[] multipleArguments) {
		this(message, errorCode);
		this.multipleArguments = multipleArguments;
	}

	public String getErrorCode() {
		return errorCode;
	}

	/**
	 * The values the message of the error code is filled with.
	 */
	public Object[] getMultipleArguments() {
		return multipleArguments;
	}
}
