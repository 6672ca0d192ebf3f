package com.ca.arcflash.webservice.jni;

/**
 * One file to replicate: its path in the session, where it goes, and its VMDK URL.
 */
public class FileItemModel {
	/**
	 * The setters keep what they are given without checks, so a null or empty path is passed on as
	 * it is.
	 */
	private String filePath;
	private String fileDestination;
	private String fileVMDKUrl;

	public String getFilePath() {
		return filePath;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	public String getFileDestination() {
		return fileDestination;
	}
	public void setFileDestination(String fileDestination) {
		this.fileDestination = fileDestination;
	}
	public String getFileVMDKUrl() {
		return fileVMDKUrl;
	}
	public void setFileVMDKUrl(String fileVMDKUrl) {
		this.fileVMDKUrl = fileVMDKUrl;
	}
}
