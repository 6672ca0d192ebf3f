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
	public static final String Common_NullParameter = "20003";
	public static final String Common_OtherJobIsRunning = "20004";
	public static final String Common_ServiceSessionTimeout = "20005";
	public static final String Common_Disk_Free_Size_Too_Low = "20006";
	public static final String Backup_NoBackupConfiguration = "30001";
	public static final String Backup_InvalidStartTime = "30002";
	public static final String CopyJob_SameSourceDestPath = "40001";
	public static final String EXTEND_ERR_NULL_PLAN_GLOBAL_GUID = "90001";
	public static final String EXTEND_ERR_NULL_PLAN_GUID = "90002";
	public static final String OFFICE365_SERVER_GET_MAILBOX_FAIL = "90003";
	public static final String OFFICE365_SERVER_VALIDATE_FAIL = "90004";
}
