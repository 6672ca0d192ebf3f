package com.arcserve.cloud.model;

/**
 * Stand-in (cloud provider library): the HTTP proxy a cloud client goes through.
 */
public class CloudProxy {
	private String proxyHost;
	private int proxyPort;
	private String proxyUsername;
	private String proxyPassword;

	public String getProxyHost() {
		return proxyHost;
	}
	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}
	public int getProxyPort() {
		return proxyPort;
	}
	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}
	public String getProxyUsername() {
		return proxyUsername;
	}
	public void setProxyUsername(String proxyUsername) {
		this.proxyUsername = proxyUsername;
	}
	public String getProxyPassword() {
		return proxyPassword;
	}
	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}
	public String toString() {
		return "Proxy " + proxyHost + ":" + proxyPort + (proxyUsername == null ? "" : ", user " + proxyUsername);
	}
}
