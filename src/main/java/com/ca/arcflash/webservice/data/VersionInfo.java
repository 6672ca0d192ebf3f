package com.ca.arcflash.webservice.data;

/**
 * The version of an agent.
 */
public class VersionInfo {
	/**
	 * Held as text; compared as strings, "10" sorts before "9".
	 */
	private String majorVersion;
	private String minorVersion;

	public String getMajorVersion() {
		return majorVersion;
	}
	public void setMajorVersion(String majorVersion) {
		this.majorVersion = majorVersion;
	}
	public String getMinorVersion() {
		return minorVersion;
	}
	public void setMinorVersion(String minorVersion) {
		this.minorVersion = minorVersion;
	}

	// virtual standby: the cloud instance the server runs on
	private ServerCloudInfo serverCloudInfo;

	/**
	 * Null until set; check it before reading the instance id.
	 */
	public ServerCloudInfo getServerCloudInfo() {
		return serverCloudInfo;
	}
	public void setServerCloudInfo(ServerCloudInfo serverCloudInfo) {
		this.serverCloudInfo = serverCloudInfo;
	}
}
