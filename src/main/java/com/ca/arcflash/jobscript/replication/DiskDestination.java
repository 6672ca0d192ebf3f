package com.ca.arcflash.jobscript.replication;

/**
 * A disk of the standby VM.
 */
public class DiskDestination {
	/**
	 * Null until set; a new destination carries no disk.
	 */
	private DiskModel disk;

	public DiskModel getDisk() {
		return disk;
	}
	public void setDisk(DiskModel disk) {
		this.disk = disk;
	}
}
