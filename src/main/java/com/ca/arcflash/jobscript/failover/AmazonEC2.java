/*
 * Extends Virtualization with the account and placement of an EC2 failover target. These are the
 * access and secret keys, a global-region flag, the region and availability zone, a proxy instance
 * with its on/off switch, and the EBS volume type and IOPS ratio. All of them are plain fields
 * that are stored and returned as given, without validation.
 */
package com.ca.arcflash.jobscript.failover;

/**
 * Failover to Amazon EC2: the account, region, zone, proxy instance and EBS settings.
 */
public class AmazonEC2 extends Virtualization {
	private String accessKey;
	private String secretKey;
	private boolean amazonGlobal;
	private boolean enableProxyServer;
	private String awsRegion;
	private String proxyInstanceID;
	private String availibilityZone;
	/**
	 * An int that reads 0 until set; no range is enforced.
	 */
	private int ebsVolumeIOPSRatio;

	public String getAccessKey() {
		return accessKey;
	}
	public void setAccessKey(String accessKey) {
		this.accessKey = accessKey;
	}
	public String getSecretKey() {
		return secretKey;
	}
	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}
	public boolean isAmazonGlobal() {
		return amazonGlobal;
	}
	public void setAmazonGlobal(boolean amazonGlobal) {
		this.amazonGlobal = amazonGlobal;
	}
	public boolean isEnableProxyServer() {
		return enableProxyServer;
	}
	public void setEnableProxyServer(boolean enableProxyServer) {
		this.enableProxyServer = enableProxyServer;
	}
	public String getAwsRegion() {
		return awsRegion;
	}
	public void setAwsRegion(String awsRegion) {
		this.awsRegion = awsRegion;
	}
	public String getProxyInstanceID() {
		return proxyInstanceID;
	}
	public void setProxyInstanceID(String proxyInstanceID) {
		this.proxyInstanceID = proxyInstanceID;
	}
	public String getAvailibilityZone() {
		return availibilityZone;
	}
	public void setAvailibilityZone(String availibilityZone) {
		this.availibilityZone = availibilityZone;
	}
	public int getEbsVolumeIOPSRatio() {
		return ebsVolumeIOPSRatio;
	}
	public void setEbsVolumeIOPSRatio(int ebsVolumeIOPSRatio) {
		this.ebsVolumeIOPSRatio = ebsVolumeIOPSRatio;
	}
	/**
	 * Declared after the other accessors. Everything is still read and written only through the
	 * pair below.
	 */
	private String ebsVolumeType;
	/**
	 * Although "ebs" after "get" is lower case, bean introspection still names this property
	 * ebsVolumeType, because decapitalizing a name that is already lower case leaves it unchanged.
	 */
	public String getebsVolumeType() {
		return ebsVolumeType;
	}
	public void setebsVolumeType(String ebsVolumeType) {
		this.ebsVolumeType = ebsVolumeType;
	}
}
