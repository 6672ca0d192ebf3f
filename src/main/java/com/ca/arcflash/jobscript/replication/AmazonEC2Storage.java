/*
 * Adds the account, network, instance, volume and proxy settings of a cloud standby VM to the VM
 * name, uuid and disk list it inherits from ReplicationDestination. One object then carries
 * everything a cloud replication target needs. Every accessor is a plain get or set with no checks
 * or copying.
 */
package com.ca.arcflash.jobscript.replication;

/**
 * Replication to Amazon EC2: the account, region, zone, subnet, security group, proxy instance and instance type of the standby VM.
 */
public class AmazonEC2Storage extends ReplicationDestination {
	/**
	 * Each String field stays null until its setter runs, and nothing here checks or trims the
	 * values.
	 */
	private String accessKey;
	private String secretKey;
	/**
	 * A boolean that is never set reads false, and an int field that is never set reads 0.
	 */
	private boolean amazonGlobal;
	private String awsRegion;
	/**
	 * The getter and setter keep this spelling, and under JAXB's default mapping the XML element
	 * takes its name from them, so renaming the pair stops saved files from filling the field.
	 */
	private String availibilityZone;
	private String awsServerName;
	private String subnetID;
	private String vmSecurityGroupID;
	private String vmInstanceType;
	private String proxyInstanceID;
	private boolean enableAssignPublicIP;
	private String ebsVolumeType;
	/**
	 * An int with no range check; an unset ratio reads as 0.
	 */
	private int ebsVolumeIOPSRatio;
	/**
	 * Stored apart from the proxy name, port and credentials; setting it neither clears nor
	 * requires them.
	 */
	private boolean enableProxyServer;
	private String proxyServerName;
	/**
	 * A plain int, so 0 stands for a port that was never set.
	 */
	private int proxyServerPort;
	private String proxyUserName;
	private String proxyPassword;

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
	public String getAwsRegion() {
		return awsRegion;
	}
	public void setAwsRegion(String awsRegion) {
		this.awsRegion = awsRegion;
	}
	public String getAvailibilityZone() {
		return availibilityZone;
	}
	public void setAvailibilityZone(String availibilityZone) {
		this.availibilityZone = availibilityZone;
	}
	public String getAwsServerName() {
		return awsServerName;
	}
	public void setAwsServerName(String awsServerName) {
		this.awsServerName = awsServerName;
	}
	public String getSubnetID() {
		return subnetID;
	}
	public void setSubnetID(String subnetID) {
		this.subnetID = subnetID;
	}
	public String getVmSecurityGroupID() {
		return vmSecurityGroupID;
	}
	public void setVmSecurityGroupID(String vmSecurityGroupID) {
		this.vmSecurityGroupID = vmSecurityGroupID;
	}
	public String getVmInstanceType() {
		return vmInstanceType;
	}
	public void setVmInstanceType(String vmInstanceType) {
		this.vmInstanceType = vmInstanceType;
	}
	public String getProxyInstanceID() {
		return proxyInstanceID;
	}
	public void setProxyInstanceID(String proxyInstanceID) {
		this.proxyInstanceID = proxyInstanceID;
	}
	public boolean isEnableAssignPublicIP() {
		return enableAssignPublicIP;
	}
	public void setEnableAssignPublicIP(boolean enableAssignPublicIP) {
		this.enableAssignPublicIP = enableAssignPublicIP;
	}
	public String getEbsVolumeType() {
		return ebsVolumeType;
	}
	public void setEbsVolumeType(String ebsVolumeType) {
		this.ebsVolumeType = ebsVolumeType;
	}
	public int getEbsVolumeIOPSRatio() {
		return ebsVolumeIOPSRatio;
	}
	public void setEbsVolumeIOPSRatio(int ebsVolumeIOPSRatio) {
		this.ebsVolumeIOPSRatio = ebsVolumeIOPSRatio;
	}
	public boolean isEnableProxyServer() {
		return enableProxyServer;
	}
	public void setEnableProxyServer(boolean enableProxyServer) {
		this.enableProxyServer = enableProxyServer;
	}
	public String getProxyServerName() {
		return proxyServerName;
	}
	public void setProxyServerName(String proxyServerName) {
		this.proxyServerName = proxyServerName;
	}
	public int getProxyServerPort() {
		return proxyServerPort;
	}
	public void setProxyServerPort(int proxyServerPort) {
		this.proxyServerPort = proxyServerPort;
	}
	public String getProxyUserName() {
		return proxyUserName;
	}
	public void setProxyUserName(String proxyUserName) {
		this.proxyUserName = proxyUserName;
	}
	public String getProxyPassword() {
		return proxyPassword;
	}
	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}
}
