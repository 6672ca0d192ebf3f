package com.ca.arcflash.failover;

import java.util.ResourceBundle;

import com.ca.arcflash.common.DataFormatUtil;

/**
 * The failover messages, read from the failoverRes bundle in the server's locale.
 */
public class FailoverMessage {
	/**
	 * Loaded once, when the class is first used, in the locale of that moment.
	 */
	private static ResourceBundle labels = ResourceBundle.getBundle("com.ca.arcflash.failover.failoverRes",
			DataFormatUtil.getServerLocale());

	/**
	 * Fills the %s places of the text in order from pars.
	 */
	public static String getResource(String key, String... pars) {
		// A missing key throws MissingResourceException; more %s places than pars throws a format
		// exception.
		return String.format(labels.getString(key), (Object[]) pars);
	}
}
