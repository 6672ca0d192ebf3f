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

	// virtual standby to the cloud (issue 10)
	public static final String VCM_VSB_CLOUD_LOGIN_ERROR = "30101";
	public static final String VCM_VSB_CLOUD_CONNECT_ERROR = "30102";
	public static final String VCM_VSB_CLOUD_PROXY_INSTANCE_ERROR = "30103";
	public static final String VCM_VSB_CLOUD_PROXY_INSTANCE_AVAILZONE_ERROR = "30104";
	public static final String VCM_VSB_CLOUD_PROXY_INSTANCE_NOT_IN_CLOUD = "30105";
	public static final String VCM_VSB_CLOUD_PROXY_INSTANCE_NOT_MATCH = "30106";
	public static final String VCM_VSB_CLOUD_VPCSUBNET_AVAILZONE_ERROR = "30107";
	public static final String VCM_VSB_CLOUD_SECURITY_GROUP_ERROR = "30108";
	public static final String VCM_VSB_CLOUD_SECURITY_GROUP_VPC_ERROR = "30109";
}
