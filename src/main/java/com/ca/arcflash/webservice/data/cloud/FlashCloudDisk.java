/*
 * Holds the identifiers and layout data of one cloud disk as unchecked fields: the record and
 * proxy instance it belongs to, its cloud ID, size, partition type, signature and search method.
 * Every field starts at null or 0.
 */
package com.ca.arcflash.webservice.data.cloud;

/**
 * A cloud volume the monitor attaches to the proxy instance and mounts: its size in bytes, partition type, disk signature and how to find it.
 */
public class FlashCloudDisk {
	private String afGuid;
	private String proxyInstanceID;
	private String cloudDiskID;
	/**
	 * A long, so byte counts beyond the roughly 2 GiB limit of an int fit. 0 is the default and no
	 * minimum is enforced.
	 */
	private long cloudDiskSize;
	/**
	 * partitionType and diskSearchMethod are plain ints with no constants here, so any value is
	 * stored as given.
	 */
	private int partitionType;
	private String diskSignature;
	private int diskSearchMethod;

	public String getAfGuid() {
		return afGuid;
	}
	public void setAfGuid(String afGuid) {
		this.afGuid = afGuid;
	}
	public String getProxyInstanceID() {
		return proxyInstanceID;
	}
	public void setProxyInstanceID(String proxyInstanceID) {
		this.proxyInstanceID = proxyInstanceID;
	}
	public String getCloudDiskID() {
		return cloudDiskID;
	}
	public void setCloudDiskID(String cloudDiskID) {
		this.cloudDiskID = cloudDiskID;
	}
	public long getCloudDiskSize() {
		return cloudDiskSize;
	}
	public void setCloudDiskSize(long cloudDiskSize) {
		this.cloudDiskSize = cloudDiskSize;
	}
	public int getPartitionType() {
		return partitionType;
	}
	public void setPartitionType(int partitionType) {
		this.partitionType = partitionType;
	}
	public String getDiskSignature() {
		return diskSignature;
	}
	public void setDiskSignature(String diskSignature) {
		this.diskSignature = diskSignature;
	}
	public int getDiskSearchMethod() {
		return diskSearchMethod;
	}
	public void setDiskSearchMethod(int diskSearchMethod) {
		this.diskSearchMethod = diskSearchMethod;
	}
}
