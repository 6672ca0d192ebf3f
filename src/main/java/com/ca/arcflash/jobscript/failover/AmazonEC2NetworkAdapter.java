package com.ca.arcflash.jobscript.failover;

/**
 * A network adapter of an EC2 standby VM: its subnet, VPC and elastic IP.
 */
public class AmazonEC2NetworkAdapter extends NetworkAdapter {
	/**
	 * Ordering comes from NetworkAdapter.compareTo, by MAC address only. Subnet, VPC and elastic
	 * IP play no part in it.
	 */
	private String subnetID;
	private String vpcID;
	private String elasticIPAddress;

	public String getSubnetID() {
		return subnetID;
	}
	public void setSubnetID(String subnetID) {
		this.subnetID = subnetID;
	}
	public String getVpcID() {
		return vpcID;
	}
	public void setVpcID(String vpcID) {
		this.vpcID = vpcID;
	}
	public String getElasticIPAddress() {
		return elasticIPAddress;
	}
	public void setElasticIPAddress(String elasticIPAddress) {
		this.elasticIPAddress = elasticIPAddress;
	}
}
