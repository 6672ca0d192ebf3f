package com.ca.arcflash.webservice.service.internal;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Reads the dates the backup information of a session holds.
 */
public class BackupConverterUtil {
	/**
	 * "yyyy-MM-dd HH:mm:ss", as BackupInfo.XML gives the date and time.
	 */
	public static Date string2Date(String dateTime) throws ParseException {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateTime);
	}
}
