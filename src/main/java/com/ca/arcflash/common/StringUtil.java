package com.ca.arcflash.common;

import java.util.Locale;

public class StringUtil {

	public static boolean isEmptyOrNull(String str) {
		return str == null || str.isEmpty();
	}

	/**
	 * Formats with the English locale, so log lines read the same on every server.
	 */
	public static String enFormat(String format, Object... args) {
		return String.format(Locale.ENGLISH, format, args);
	}
}
