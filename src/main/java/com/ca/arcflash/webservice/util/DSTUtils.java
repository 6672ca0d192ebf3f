package com.ca.arcflash.webservice.util;

import java.util.Date;
import java.util.TimeZone;

/**
 * Time zone helpers.
 */
public class DSTUtils {

	/**
	 * The offset of the server's time zone from UTC at the date, in milliseconds, daylight saving
	 * included.
	 */
	public static long getTimezoneOffset(Date date) {
		// For a server at UTC+8 that has no daylight saving, this is 8 * 3600000 = 28800000.
		return TimeZone.getDefault().getOffset(date.getTime());
	}
}
