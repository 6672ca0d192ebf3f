package com.ca.arcflash.webservice.util;

import java.util.MissingResourceException;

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
		// The whole cause chain is walked, so a connect failure wrapped at any depth still counts.
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof ConnectException || t instanceof UnknownHostException) {
				// For any other failure the method returns normally, and the caller must throw on
				// its own.
				throw new ServiceException(WebServiceMessages.getResource("cannotConnectService", new Object[] { host }),
						FlashServiceErrorCode.Common_CantConnectHost);
			}
		}
	}

	/**
	 * A size in bytes as KB, MB or GB with two decimals, or bytes under 1 KB.
	 */
	public static String bytes2String(long bytes) {
		String[] units = { "KB", "MB", "GB", "TB" };
		// For example, 1023 gives "1023 Bytes".
		if (bytes < 1024) {
			return bytes + " Bytes";
		}
		double value = bytes;
		int unit = -1;
		// unit starts at -1 so that the first division gives KB. For example, 1536 gives "1.50
		// KB". Division stops at TB, however large the value.
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		// String.format uses the default locale, so the decimal separator may be a comma.
		return String.format("%.2f %s", value, units[unit]);
	}

	/**
	 * The name of a job type, from the messages under "jobType_" and the type.
	 */
	public static String jobType2String(long jobType) {
		try {
			return WebServiceMessages.getResource("jobType_" + jobType);
		} catch (MissingResourceException e) {
			// A job type with no message falls back to its number, for example "3".
			return String.valueOf(jobType);
		}
	}

	/**
	 * As jobType2String(jobType); the job method does not change the name.
	 */
	public static String jobType2String(long jobType, long jobMethod) {
		return jobType2String(jobType);
	}
}
