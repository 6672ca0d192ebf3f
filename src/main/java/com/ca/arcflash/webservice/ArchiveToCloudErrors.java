package com.ca.arcflash.webservice;

import java.util.MissingResourceException;

import com.ca.arcflash.webservice.util.WebServiceMessages;

/**
 * Messages of the cloud destination errors, read from the messages under "ArchiveToCloud_"
 * and the error's name.
 */
public class ArchiveToCloudErrors {
	public static String getMessage(String error) {
		try {
			return WebServiceMessages.getResource("ArchiveToCloud_" + error);
		} catch (MissingResourceException e) {
			// When there is no message for the error, the error's name itself is returned.
			return error;
		}
	}
}
