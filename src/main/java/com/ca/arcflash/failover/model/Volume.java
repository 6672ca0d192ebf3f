/*
 * Holds one volume read from an ADR configuration, with no logic of its own. ADRConfigureUtil
 * reads a volume's disk signature, drive letter, id and Windows root folder to find the boot and
 * system volumes and their disks.
 */
package com.ca.arcflash.failover.model;

/**
 * A volume of the backed-up machine as the ADR configuration records it: its GUID path, drive letter, disk, id and offset on the disk.
 */
public class Volume {
	private String guidPath;
	private String driveLetter;
	/**
	 * Links the volume to a Disk: ADRConfigureUtil.getDiskIndex finds the disk whose signature
	 * equals this, ignoring case, or returns -1.
	 */
	private String diskSignature;
	private String volumeId;
	private long partitionOffset;
	/**
	 * ADRConfigureUtil reads this only from the boot volume.
	 */
	private String windowsSystemRootDirectory;

	public String getGuidPath() {
		return guidPath;
	}
	public void setGuidPath(String guidPath) {
		this.guidPath = guidPath;
	}
	public String getDriveLetter() {
		return driveLetter;
	}
	public void setDriveLetter(String driveLetter) {
		this.driveLetter = driveLetter;
	}
	public String getDiskSignature() {
		return diskSignature;
	}
	public void setDiskSignature(String diskSignature) {
		this.diskSignature = diskSignature;
	}
	public String getVolumeId() {
		return volumeId;
	}
	public void setVolumeId(String volumeId) {
		this.volumeId = volumeId;
	}
	public long getPartitionOffset() {
		return partitionOffset;
	}
	public void setPartitionOffset(long partitionOffset) {
		this.partitionOffset = partitionOffset;
	}
	public String getWindowsSystemRootDirectory() {
		return windowsSystemRootDirectory;
	}
	public void setWindowsSystemRootDirectory(String windowsSystemRootDirectory) {
		this.windowsSystemRootDirectory = windowsSystemRootDirectory;
	}
}
