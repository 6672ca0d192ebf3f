package com.ca.arcflash.common;

import java.util.Locale;

public class DataFormatUtil {

	/**
	 * The locale the server's messages are shown in: the locale this JVM runs with.
	 */
	public static Locale getServerLocale() {
		// Follows Locale.setDefault; values read once, as in FailoverMessage, keep the first
		// locale.
		return Locale.getDefault();
	}
}
