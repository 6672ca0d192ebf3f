package com.arcserve.cloud.request;

/**
 * Stand-in (cloud provider library): attach or detach a volume.
 */
public class CloudDiskRequest {
	private String instanceId;
	private String volumeId;
	private boolean force;

	public String getInstanceId() {
		return instanceId;
	}
	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}
	public String getVolumeId() {
		return volumeId;
	}
	public void setVolumeId(String volumeId) {
		this.volumeId = volumeId;
	}
	public boolean isForce() {
		return force;
	}
	public void setForce(boolean force) {
		this.force = force;
	}
}
