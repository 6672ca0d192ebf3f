package com.ca.arcflash.ha.model;

/**
 * A cloud volume that holds a converted disk not yet snapshotted.
 */
public class ConvertedVolume {
	private String diskSignature;
	/**
	 * The cloud volume's id; diskSignature names the disk that was converted into it.
	 */
	private String volumeID;

	public String getDiskSignature() {
		return diskSignature;
	}
	public void setDiskSignature(String diskSignature) {
		this.diskSignature = diskSignature;
	}
	public String getVolumeID() {
		return volumeID;
	}
	public void setVolumeID(String volumeID) {
		this.volumeID = volumeID;
	}
}
