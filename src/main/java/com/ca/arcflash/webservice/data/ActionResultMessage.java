package com.ca.arcflash.webservice.data;

/**
 * The result of an action on one node, returned to the caller.
 */
public class ActionResultMessage {
	/**
	 * The node the result is about.
	 */
	private String uuid;
	private ActionResultMessageLevel level;
	/**
	 * A FlashServiceErrorCode as a number, so "20010" is stored as 20010.
	 */
	private long errorCode;

	public ActionResultMessage(String uuid, ActionResultMessageLevel level, long errorCode) {
		this.uuid = uuid;
		this.level = level;
		this.errorCode = errorCode;
	}
	public String getUuid() {
		return uuid;
	}
	public ActionResultMessageLevel getLevel() {
		return level;
	}
	public long getErrorCode() {
		return errorCode;
	}
}
