package com.ca.arcflash.common;

/**
 * Paths of the installation, set by the start.
 */
public class CommonUtil {
	/**
	 * The data folder, ending with a separator so that names can be appended to it.
	 */
	public static String D2DHAInstallPath;
}
