package com.ca.arcflash.ha.model;

/**
 * The snapshot of one disk of a replicated session, its bootable snapshot (for the boot and
 * system disks, taken after the drivers are injected) and the volume it was taken from. Disks
 * sort by disk number.
 */
public class CloudDiskSnapshotInfo implements Comparable<CloudDiskSnapshotInfo> {
	private String volumeId;
	private String snapshotId;
	/**
	 * A disk with no bootable snapshot leaves this null, and getSessionBootableSnapshotGuid then
	 * writes "null" for it.
	 */
	private String bootableSnapshotId;
	private String diskSignature;
	private int diskNumber;
	private long timeStamp;

	/**
	 * Only the disk number orders disks, so in the session's TreeSet two disks with one number
	 * keep only the first.
	 */
	public int compareTo(CloudDiskSnapshotInfo other) {
		return Integer.compare(diskNumber, other.diskNumber);
	}
	public String getVolumeId() {
		return volumeId;
	}
	public void setVolumeId(String volumeId) {
		this.volumeId = volumeId;
	}
	public String getSnapshotId() {
		return snapshotId;
	}
	public void setSnapshotId(String snapshotId) {
		this.snapshotId = snapshotId;
	}
	public String getbootableSnapshotId() {
		return bootableSnapshotId;
	}
	public void setbootableSnapshotId(String bootableSnapshotId) {
		this.bootableSnapshotId = bootableSnapshotId;
	}
	public String getDiskSignature() {
		return diskSignature;
	}
	public void setDiskSignature(String diskSignature) {
		this.diskSignature = diskSignature;
	}
	public int getDiskNumber() {
		return diskNumber;
	}
	public void setDiskNumber(int diskNumber) {
		this.diskNumber = diskNumber;
	}
	public long getTimeStamp() {
		return timeStamp;
	}
	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}
}
