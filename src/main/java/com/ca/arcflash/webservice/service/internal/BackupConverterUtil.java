package com.ca.arcflash.webservice.service.internal;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.MissingResourceException;

import com.ca.arcflash.webservice.util.WebServiceMessages;

/**
 * Names and dates of backups for messages.
 */
public class BackupConverterUtil {

	public static String dateToString(Date date) {
		// A new format on each call, as SimpleDateFormat is not thread-safe; it uses the default
		// time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

	/**
	 * The text of a backup job name (FullBackupJob, IncrementalBackupJob, ResyncBackupJob); the
	 * name itself when the messages hold none.
	 */
	public static String backupIndicatorToName(String jobName) {
		try {
			// The key is "backupIndicator_" plus the job name, e.g. backupIndicator_FullBackupJob.
			return WebServiceMessages.getResource("backupIndicator_" + jobName);
		} catch (MissingResourceException e) {
			return jobName;
		}
	}

	// virtual standby
	/**
	 * "yyyy-MM-dd HH:mm:ss", as BackupInfo.XML gives the date and time.
	 */
	public static Date string2Date(String dateTime) throws ParseException {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateTime);
	}
}
