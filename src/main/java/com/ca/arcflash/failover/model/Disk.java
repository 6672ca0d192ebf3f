package com.ca.arcflash.failover.model;

/**
 * A disk of the backed-up machine; its size in bytes.
 */
public class Disk {
	private long size;

	public long getSize() {
		return size;
	}
	public void setSize(long size) {
		this.size = size;
	}
}
