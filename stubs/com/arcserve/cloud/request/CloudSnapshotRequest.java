package com.arcserve.cloud.request;

/**
 * Stand-in (cloud provider library): read, create or delete a snapshot.
 */
public class CloudSnapshotRequest {
	private String snapshotId;
	private boolean waitToCompleted;
	private String volumeId;
	private String name;
	private String description;

	public String getSnapshotId() {
		return snapshotId;
	}
	public void setSnapshotId(String snapshotId) {
		this.snapshotId = snapshotId;
	}
	public boolean isWaitToCompleted() {
		return waitToCompleted;
	}
	public void setWaitToCompleted(boolean waitToCompleted) {
		this.waitToCompleted = waitToCompleted;
	}
	public String getVolumeId() {
		return volumeId;
	}
	public void setVolumeId(String volumeId) {
		this.volumeId = volumeId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
}
