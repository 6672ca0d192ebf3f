package com.arcserve.cloud.request;

/**
 * Stand-in (cloud provider library): names a security group.
 */
public class CloudSecurityGroupRequest {
	private String securityGroupId;

	public String getSecurityGroupId() {
		return securityGroupId;
	}
	public void setSecurityGroupId(String securityGroupId) {
		this.securityGroupId = securityGroupId;
	}
}
