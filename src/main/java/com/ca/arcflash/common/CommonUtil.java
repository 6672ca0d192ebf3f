package com.ca.arcflash.common;

/**
 * Paths of the installation, set by the start.
 */
public class CommonUtil {
	/**
	 * The data folder, ending with a separator so that names can be appended to it.
	 */
	public static String D2DHAInstallPath;

	/**
	 * Whether the path is on another machine: a share path such as \\host\folder.
	 */
	public static boolean isRemote(String path) {
		// Both slash styles count as a share; a null path is local.
		return path != null && (path.startsWith("\\\\") || path.startsWith("//"));
	}

	// virtual standby
	/**
	 * The install path (the data folder), ending with a separator; set by the start.
	 */
	public static String D2DInstallPath;

	/**
	 * The stack trace, one frame a line.
	 */
	public static String getExceptionStackMessage(StackTraceElement[] stack) {
		StringBuilder text = new StringBuilder();
		// An empty stack gives an empty string.
		for (StackTraceElement element : stack) {
			// Uses the "\tat frame" layout of printStackTrace, so the text reads like a usual Java
			// trace.
			text.append("\tat ").append(element).append("\n");
		}
		return text.toString();
	}
}
