package com.ca.arcserve.linuximaging.util;

/**
 * Stand-in for the string helpers of the Linux backup server's client library.
 */
public class StringUtil {
	public static boolean isEmptyOrNull(String str) {
		return str == null || str.isEmpty();
	}
}
