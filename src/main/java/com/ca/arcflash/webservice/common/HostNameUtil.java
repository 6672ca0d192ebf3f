package com.ca.arcflash.webservice.common;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

/**
 * Gives a host name even when this machine's name cannot be resolved.
 */
public class HostNameUtil {
	private static final Logger logger = Logger.getLogger(HostNameUtil.class);

	/**
	 * The name of this machine, or "localhost" when it cannot be resolved.
	 */
	public static String getLocalHostName() {
		try {
			// May be the address as text when the address resolves to no name.
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			logger.warn("Fail to get the local host name", e);
			// Callers always get a name, never null or an exception.
			return "localhost";
		}
	}
}
