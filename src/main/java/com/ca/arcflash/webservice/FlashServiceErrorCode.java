package com.ca.arcflash.webservice;

/**
 * Error codes carried by ServiceException and ActionResultMessage. Each is a distinct numeric
 * string, because callers parse them with Long.parseLong.
 */
public class FlashServiceErrorCode {
	public static final String Login_NotAdministrator = "10001";
	public static final String Login_LoginExpired = "10002";
	public static final String Common_ErrorOccursInService = "20001";
	public static final String Common_NodeStatus_Invalid_NodeUUID = "20002";
}
