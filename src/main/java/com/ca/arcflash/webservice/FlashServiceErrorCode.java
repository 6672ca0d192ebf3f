/*
 * Holds numeric error codes as string constants, grouped by their leading digit: 1 for login, 2
 * for common failures, 3 for backup, edge management and cloud standby, 4 for copy and instant VM,
 * 5 for assured recovery, and 9 for plan GUID checks and Office 365 server calls. The constants
 * are not listed in numeric order, so the next free number in a group can only be found by reading
 * the whole class.
 */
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
	/**
	 * 20010 comes after 20002 here, but 20003 and 20004 are taken by the connect codes further
	 * down, so a new common code must be checked against every constant, not just the ones nearby.
	 */
	public static final String Common_NullParameter = "20010";
	public static final String Common_OtherJobIsRunning = "20011";
	public static final String Common_ServiceSessionTimeout = "20012";
	public static final String Common_Disk_Free_Size_Too_Low = "20013";
	public static final String Backup_NoBackupConfiguration = "30010";
	public static final String Backup_InvalidStartTime = "30011";
	public static final String CopyJob_SameSourceDestPath = "40010";
	/**
	 * 90001 to 90004 are the only codes starting with 9, shared by the plan GUID checks and the
	 * Office 365 server calls.
	 */
	public static final String EXTEND_ERR_NULL_PLAN_GLOBAL_GUID = "90001";
	public static final String EXTEND_ERR_NULL_PLAN_GUID = "90002";
	public static final String OFFICE365_SERVER_GET_MAILBOX_FAIL = "90003";
	public static final String OFFICE365_SERVER_VALIDATE_FAIL = "90004";
	/**
	 * 40001 shares the 400xx range with the copy job code 40010 even though it concerns the
	 * instant VM proxy; only the last two digits keep them apart.
	 */
	public static final String INSTANT_VM_PROXY_NOT_64BIT = "40001";
	public static final String Common_CantConnectNode = "20003";
	public static final String Common_CantConnectHost = "20004";
	/**
	 * The edge management codes 30001 and 30002 sit in the same 300xx range as the backup codes
	 * 30010 and 30011.
	 */
	public static final String EDGE_MANAGED_BY_ANOTHER_EDGE = "30001";
	public static final String EDGE_NOT_MANAGED_BY_ANY_EDGE = "30002";
	/**
	 * The assured recovery codes run from 50001 to 50022 with no gaps, so the next free number in
	 * this run is 50023.
	 */
	public static final String ASSURED_RECOVERY_TEST_METHOD_ERROR = "50001";
	public static final String ASSURED_RECOVERY_TEST_INFO_INVALID = "50002";
	public static final String ASSURED_RECOVERY_PROXY_NO_VALID = "50003";
	public static final String ASSURED_RECOVERY_DEPLOY_EXCEPTION = "50004";
	public static final String ASSURED_RECOVERY_UNDEPLOY_EXCEPTION = "50005";
	public static final String ASSURED_RECOVERY_READ_XML_EXCEPTION = "50006";
	public static final String ASSURED_RECOVERY_READ_XML_FILE_FAILED = "50007";
	public static final String ASSURED_RECOVERY_SAVE_XML_EXCEPTION = "50008";
	public static final String ASSURED_RECOVERY_REMOVE_XML_EXCEPTION = "50009";
	public static final String ASSURED_RECOVERY_FAILED_REGISTER_PROXY_INFO_TO_RPS = "50010";
	public static final String ASSURED_RECOVERY_FAILED_REGISTER_PROXY_INFO_TO_AGENT = "50011";
	public static final String ASSURED_RECOVERY_FAILED_UNREGISTER_PROXY_INFO_TO_RPS = "50012";
	public static final String ASSURED_RECOVERY_FAILED_UNREGISTER_PROXY_INFO_TO_AGENT = "50013";
	public static final String ASSURED_RECOVERY_FAILED_CONNECT_TO_ESX = "50014";
	public static final String ASSURED_RECOVERY_HYPERV_CREDENTIAL_FAIL = "50015";
	public static final String ASSURED_RECOVERY_HYPERV_ROLE_NOT_INSTALLED = "50016";
	public static final String ASSURED_RECOVERY_HYPERV_HOST_FIREWALL = "50017";
	public static final String ASSURED_RECOVERY_HYPERV_OTHER_ISSUE = "50018";
	public static final String ASSURED_RECOVERY_RPS_VERSION_TOO_OLD = "50019";
	public static final String ASSURED_RECOVERY_AGENT_VERSION_TOO_OLD = "50020";
	public static final String ASSURED_RECOVERY_INSTALL_VDDK_SERVICE_NEED_REBOOT = "50021";
	public static final String ASSURED_RECOVERY_FAILED_INSTALL_VDDK_SERVICE = "50022";


	// virtual standby to the cloud
	public static final String VCM_VSB_CLOUD_LOGIN_ERROR = "30101";
	/**
	 * The cloud standby codes run from 30101 to 30109 in 301xx, just above the 300xx backup and
	 * edge codes, so both ranges begin with the same digit.
	 */
	public static final String VCM_VSB_CLOUD_CONNECT_ERROR = "30102";
	public static final String VCM_VSB_CLOUD_PROXY_INSTANCE_ERROR = "30103";
	public static final String VCM_VSB_CLOUD_PROXY_INSTANCE_AVAILZONE_ERROR = "30104";
	public static final String VCM_VSB_CLOUD_PROXY_INSTANCE_NOT_IN_CLOUD = "30105";
	public static final String VCM_VSB_CLOUD_PROXY_INSTANCE_NOT_MATCH = "30106";
	public static final String VCM_VSB_CLOUD_VPCSUBNET_AVAILZONE_ERROR = "30107";
	public static final String VCM_VSB_CLOUD_SECURITY_GROUP_ERROR = "30108";
	public static final String VCM_VSB_CLOUD_SECURITY_GROUP_VPC_ERROR = "30109";
}
