package com.ca.arcflash.webservice.assuredrecovery;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import com.ca.arcflash.common.DataFormatUtil;

/**
 * The texts of assured recovery: activity log lines, alert mails and reports, read from the
 * messages bundle in the server's locale.
 */
public class AssuredRecoveryMessage {

	/**
	 * Loaded once when the class loads, so the locale in force then is used until restart.
	 */
	private static ResourceBundle labels = ResourceBundle
			.getBundle("com.ca.arcflash.webservice.assuredrecovery.messages", DataFormatUtil.getServerLocale());

	/**
	 * Fills the {0}, {1}, ... places of the text in order from args.
	 */
	public static String getResource(String key, Object... args) {
		// MessageFormat treats single quotes in texts as escapes. A missing key throws
		// MissingResourceException.
		return MessageFormat.format(labels.getString(key), args);
	}
}
