package com.ca.arcflash.webservice.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import com.ca.arcflash.common.DataFormatUtil;

/**
 * The service's message texts, read from the messages bundle in the server's locale.
 */
public class WebServiceMessages {

	/**
	 * The bundle is loaded once, when the class loads, so a later change of the server locale is
	 * not picked up.
	 */
	private static ResourceBundle labels = ResourceBundle.getBundle("com.ca.arcflash.webservice.util.messages",
			DataFormatUtil.getServerLocale());

	public static String getResource(String key) {
		return labels.getString(key);
	}

	/**
	 * Fills the {0}, {1}, ... places of the text in order from args.
	 */
	public static String getResource(String key, Object... args) {
		// MessageFormat treats a single quote as an escape, so a quote meant to be shown must be
		// doubled in the text.
		return MessageFormat.format(labels.getString(key), args);
	}
}
