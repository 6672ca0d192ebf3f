package com.ca.arcflash.ha.model;

/**
 * The size of a disk of the node when its standby VM was made.
 */
public class DiskSize {
	private String diskSignature;
	/**
	 * Matched to the node's disks by diskSignature; the size is in bytes.
	 */
	private long size;

	public String getDiskSignature() {
		return diskSignature;
	}
	public void setDiskSignature(String diskSignature) {
		this.diskSignature = diskSignature;
	}
	public long getSize() {
		return size;
	}
	public void setSize(long size) {
		this.size = size;
	}
}
