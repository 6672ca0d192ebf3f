package com.ca.arcflash.webservice.service;

/**
 * A failure of a service call, with the FlashServiceErrorCode that tells the caller what went
 * wrong.
 */
public class ServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	private final String errorCode;
	private Object[] multipleArguments;

	/**
	 * A message and its error code. Callers also pass an error code (a number) and the one
	 * argument of its message; that form is told by the first text being a number and the
	 * second not.
	 */
	public ServiceException(String message, String errorCode) {
		super(message);
		// For example, ("12345", "D:\dest") gives code "12345" and arguments {"D:\dest"}. ("12",
		// "34") keeps "34" as the code, and ("No plan", "12") has no arguments.
		boolean codeAndArgument = isCode(message) && !isCode(errorCode);
		this.errorCode = codeAndArgument ? message : errorCode;
		this.multipleArguments = codeAndArgument ? new Object[] { errorCode } : null;
	}

	private static boolean isCode(String text) {
		return text != null && text.matches("\\d+");
	}

	public ServiceException(String errorCode) {
		// The code doubles as the message. Since both texts are equal, the code-and-argument form
		// never applies here.
		this(errorCode, errorCode);
	}

	public ServiceException(String errorCode, Object[] multipleArguments) {
		this(errorCode, errorCode, multipleArguments);
	}

	public ServiceException(String message, String errorCode, Object[] multipleArguments) {
		// Arguments given here replace the one the two-text form may have set.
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
