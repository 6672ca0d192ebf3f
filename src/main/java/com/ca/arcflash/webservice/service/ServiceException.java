package com.ca.arcflash.webservice.service;

/**
 * A failure of a service call, with the FlashServiceErrorCode that tells the caller what went
 * wrong.
 */
public class ServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	private final String errorCode;

	/**
	 * A message and its error code. Callers also pass an error code (a number) and the one
	 * argument of its message; that form is told by the first text being a number and the
	 * second not.
	 */
	public ServiceException(String message, String errorCode) {
		this(message, isCode(message) && !isCode(errorCode) ? message : errorCode,
				isCode(message) && !isCode(errorCode) ? new Object[] { errorCode } : new Object[0]);
	}

	// virtual standby (issue 10): error codes with the arguments of their messages
	private final Object[] multipleArguments;

	/**
	 * An error code with no arguments; a text that is not a number is a message.
	 */
	public ServiceException(String errorCode) {
		this(errorCode, isCode(errorCode) ? errorCode : "", new Object[0]);
	}

	public ServiceException(String errorCode, String[] args) {
		this(errorCode, errorCode, args);
	}

	private ServiceException(String message, String errorCode, Object[] args) {
		super(message);
		this.errorCode = errorCode;
		this.multipleArguments = args;
	}

	private static boolean isCode(String text) {
		return text != null && text.matches("\\d+");
	}

	public Object[] getMultipleArguments() {
		return multipleArguments;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
