package com.ca.arcflash.ha.model;

/**
 * A cloud driver package kept in the driver cache: its file name, MD5 (the download's ETag) and last change.
 */
public class CloudDriverFileInfo {
	private String fileName;
	/**
	 * Compared with the download's ETag to tell whether the cached file matches.
	 */
	private String md5;
	private String lastModified;

	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getMd5() {
		return md5;
	}
	public void setMd5(String md5) {
		this.md5 = md5;
	}
	public String getLastModified() {
		return lastModified;
	}
	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}
	public void update(CloudDriverFileInfo other) {
		// Keeps the file name; only the checksum and the change time are taken from other.
		md5 = other.getMd5();
		lastModified = other.getLastModified();
	}
}
