package com.ca.arcflash.webservice.jni.model;

/**
 * What the native engine is asked to run: the job, its kind and method, and its destination.
 */
public class JJobScript {
	private long ulJobID;
	private long usJobType;
	private int usJobMethod;
	private String pwszDestPath;
	private String pwszComments;

	public long getUlJobID() {
		return ulJobID;
	}
	public void setUlJobID(long ulJobID) {
		this.ulJobID = ulJobID;
	}
	public long getUsJobType() {
		return usJobType;
	}
	public void setUsJobType(long usJobType) {
		this.usJobType = usJobType;
	}
	/**
	 * 0 full, 1 incremental, 2 resync.
	 */
	public int getUsJobMethod() {
		return usJobMethod;
	}
	public void setUsJobMethod(int usJobMethod) {
		this.usJobMethod = usJobMethod;
	}
	public String getPwszDestPath() {
		return pwszDestPath;
	}
	public void setPwszDestPath(String pwszDestPath) {
		this.pwszDestPath = pwszDestPath;
	}
	public String getPwszComments() {
		return pwszComments;
	}
	public void setPwszComments(String pwszComments) {
		this.pwszComments = pwszComments;
	}
}
