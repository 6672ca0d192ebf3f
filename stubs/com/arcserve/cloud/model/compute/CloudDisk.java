package com.arcserve.cloud.model.compute;

/**
 * Stand-in (cloud provider library): a volume; its size in GiB.
 */
public class CloudDisk {
	private String volumeId;
	private String availabilityZone;
	private String snapshotId;
	private String volumeType;
	private Integer size;
	private int iopsRatio;
	private String diskName;
	private String diskDesc;
	private String instanceId;

	public String getVolumeId() {
		return volumeId;
	}
	public void setVolumeId(String volumeId) {
		this.volumeId = volumeId;
	}
	public String getAvailabilityZone() {
		return availabilityZone;
	}
	public void setAvailabilityZone(String availabilityZone) {
		this.availabilityZone = availabilityZone;
	}
	public String getSnapshotId() {
		return snapshotId;
	}
	public void setSnapshotId(String snapshotId) {
		this.snapshotId = snapshotId;
	}
	public String getVolumeType() {
		return volumeType;
	}
	public void setVolumeType(String volumeType) {
		this.volumeType = volumeType;
	}
	public Integer getSize() {
		return size;
	}
	public void setSize(Integer size) {
		this.size = size;
	}
	public int getIopsRatio() {
		return iopsRatio;
	}
	public void setIopsRatio(int iopsRatio) {
		this.iopsRatio = iopsRatio;
	}
	public String getDiskName() {
		return diskName;
	}
	public void setDiskName(String diskName) {
		this.diskName = diskName;
	}
	public String getDiskDesc() {
		return diskDesc;
	}
	public void setDiskDesc(String diskDesc) {
		this.diskDesc = diskDesc;
	}
	public String getInstanceId() {
		return instanceId;
	}
	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}
}
