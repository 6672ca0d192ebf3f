package com.ca.arcflash.failover.model;

/**
 * A disk of the backed-up machine; its size in bytes. Disks sort by disk number.
 */
public class Disk implements Comparable<Disk> {
	private long size;

	public long getSize() {
		return size;
	}
	public void setSize(long size) {
		this.size = size;
	}

	// virtual standby
	private int diskNumber;
	private String signature;
	private String partitionType;
	private boolean bootVolume;
	private boolean systemVolume;

	/**
	 * Only the disk number orders disks, so in a TreeSet two disks with one number count as one.
	 */
	public int compareTo(Disk other) {
		return Integer.compare(diskNumber, other.diskNumber);
	}
	public int getDiskNumber() {
		return diskNumber;
	}
	public void setDiskNumber(int diskNumber) {
		this.diskNumber = diskNumber;
	}
	public String getSignature() {
		return signature;
	}
	public void setSignature(String signature) {
		this.signature = signature;
	}
	/**
	 * The partition style as a decimal number: 0 MBR, 1 GPT.
	 */
	public String getPartitionType() {
		// A string: compare with "0" or "1", not as an int.
		return partitionType;
	}
	public void setPartitionType(String partitionType) {
		this.partitionType = partitionType;
	}
	public boolean isBootVolume() {
		return bootVolume;
	}
	public void setBootVolume(boolean bootVolume) {
		this.bootVolume = bootVolume;
	}
	public boolean isSystemVolume() {
		return systemVolume;
	}
	public void setSystemVolume(boolean systemVolume) {
		this.systemVolume = systemVolume;
	}
}
