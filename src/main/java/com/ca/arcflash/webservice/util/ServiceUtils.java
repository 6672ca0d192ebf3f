package com.ca.arcflash.webservice.util;

import java.util.MissingResourceException;

/**
 * Helpers of the services for messages.
 */
public class ServiceUtils {

	/**
	 * A size in bytes as KB, MB or GB with two decimals, or bytes under 1 KB.
	 */
	public static String bytes2String(long bytes) {
		String[] units = { "KB", "MB", "GB", "TB" };
		if (bytes < 1024) {
			return bytes + " Bytes";
		}
		double value = bytes;
		int unit = -1;
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return String.format("%.2f %s", value, units[unit]);
	}

	/**
	 * The name of a job type, from the messages under "jobType_" and the type.
	 */
	public static String jobType2String(long jobType) {
		try {
			return WebServiceMessages.getResource("jobType_" + jobType);
		} catch (MissingResourceException e) {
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
