package com.arcserve.cloud.model.compute;

/**
 * Stand-in (cloud provider library): a security group; networkId is its VPC.
 */
public class CloudSecurityGroup {
	private String groupId;
	private String networkId;

	public String getGroupId() {
		return groupId;
	}
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
	public String getNetworkId() {
		return networkId;
	}
	public void setNetworkId(String networkId) {
		this.networkId = networkId;
	}
}
