package com.ca.arcflash.service.common;

import com.ca.arcflash.webservice.util.WebServiceMessages;

/**
 * The text of a service error code, from the messages bundle (key "ServiceError_" and the code).
 */
public class WebServiceErrorMessages {
	public static String getServiceError(String errorCode, Object[] args) {
		// Null args become an empty array; code "12" looks up the key "ServiceError_12".
		return WebServiceMessages.getResource("ServiceError_" + errorCode, args == null ? new Object[0] : args);
	}
}
