package com.arcserve.cloud.model.compute;

/**
 * Stand-in (cloud provider library): a subnet of a VPC in a zone.
 */
public class CloudSubnet {
	private String subnetId;
	private String availabilityZone;
	private String networkId;

	public String getSubnetId() {
		return subnetId;
	}
	public void setSubnetId(String subnetId) {
		this.subnetId = subnetId;
	}
	public String getAvailabilityZone() {
		return availabilityZone;
	}
	public void setAvailabilityZone(String availabilityZone) {
		this.availabilityZone = availabilityZone;
	}
	public String getNetworkId() {
		return networkId;
	}
	public void setNetworkId(String networkId) {
		this.networkId = networkId;
	}
}
