package com.arcserve.cloud.request;

/**
 * Stand-in (cloud provider library): names a subnet.
 */
public class CloudSubnetRequest {
	private String subnetId;

	public String getSubnetId() {
		return subnetId;
	}
	public void setSubnetId(String subnetId) {
		this.subnetId = subnetId;
	}
}
