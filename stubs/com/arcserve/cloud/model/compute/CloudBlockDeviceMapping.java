package com.arcserve.cloud.model.compute;

/**
 * Stand-in (cloud provider library): a volume attached to an instance under a device name.
 */
public class CloudBlockDeviceMapping {
	private String deviceName;
	private String volumeId;
	private String snapshotId;

	public String getDeviceName() {
		return deviceName;
	}
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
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
}
