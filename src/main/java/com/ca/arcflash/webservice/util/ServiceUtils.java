package com.ca.arcflash.webservice.util;

import java.net.ConnectException;
import java.net.UnknownHostException;

import javax.xml.ws.WebServiceException;

import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.service.ServiceException;

/**
 * Turns failures of calls to other services into the service's own errors.
 */
public class ServiceUtils {
	/**
	 * Throws "cannot connect" for a host that cannot be reached; other failures are left to the
	 * caller.
	 */
	public static void processWebServiceException(WebServiceException e, String host) throws ServiceException {
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof ConnectException || t instanceof UnknownHostException) {
				throw new ServiceException(WebServiceMessages.getResource("cannotConnectService", new Object[] { host }),
						FlashServiceErrorCode.Common_CantConnectHost);
			}
		}
	}
}
