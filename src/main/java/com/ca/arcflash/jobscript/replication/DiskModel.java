package com.ca.arcflash.jobscript.replication;

/**
 * The disk a disk destination stands for: its signature and size.
 */
public class DiskModel {
	private String signature;
	/**
	 * A long, so values beyond the int range fit; zero until set.
	 */
	private long size;

	public String getSignature() {
		return signature;
	}
	public void setSignature(String signature) {
		this.signature = signature;
	}
	public long getSize() {
		return size;
	}
	public void setSize(long size) {
		this.size = size;
	}
}
