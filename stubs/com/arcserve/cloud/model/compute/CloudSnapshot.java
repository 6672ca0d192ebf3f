package com.arcserve.cloud.model.compute;

/**
 * Stand-in (cloud provider library): a snapshot of a volume; its volume size in GiB.
 */
public class CloudSnapshot {
	private String id;
	private String volumeId;
	private Integer volumeSize;
	private String name;
	private String description;
	private String state;
	private String progress;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getVolumeId() {
		return volumeId;
	}
	public void setVolumeId(String volumeId) {
		this.volumeId = volumeId;
	}
	public Integer getVolumeSize() {
		return volumeSize;
	}
	public void setVolumeSize(Integer volumeSize) {
		this.volumeSize = volumeSize;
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
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	public String getProgress() {
		return progress;
	}
	public void setProgress(String progress) {
		this.progress = progress;
	}
}
