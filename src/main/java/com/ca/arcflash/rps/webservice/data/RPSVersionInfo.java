/*
 * Holds a server's major and minor version as text.
 */
package com.ca.arcflash.rps.webservice.data;

/**
 * The version of a recovery point server.
 */
public class RPSVersionInfo {
	/**
	 * Being strings, they must be parsed before they are compared: as text, 10 sorts before 9.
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
}
