package com.ca.arcflash.service.common;

/**
 * The registry keys the service's switches are read from.
 */
public class FlashSwitchDefine {
	/**
	 * Changing this value points every switch read under it at another key.
	 */
	public static final String AR_REG_ROOT = "AssuredRecovery";
}
