package com.arcserve.cloud.request;

/**
 * Stand-in (cloud provider library): an object of a bucket, under a prefix; fileName is the local file.
 */
public class CloudObjectRequest {
	private String bucketName;
	private String objectPrefix;
	private String fileName;
	private String remoteName;

	public String getBucketName() {
		return bucketName;
	}
	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}
	public String getObjectPrefix() {
		return objectPrefix;
	}
	public void setObjectPrefix(String objectPrefix) {
		this.objectPrefix = objectPrefix;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getRemoteName() {
		return remoteName;
	}
	public void setRemoteName(String remoteName) {
		this.remoteName = remoteName;
	}
}
