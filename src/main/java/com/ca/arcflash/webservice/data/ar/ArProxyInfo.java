package com.ca.arcflash.webservice.data.ar;

/**
 * An assured recovery proxy (recovery server) that a node tells when a backup of it is done.
 */
public class ArProxyInfo {
	private String nodeName;
	private String protocol;
	/**
	 * 0 until set and not range-checked; protocol is free text held as given.
	 */
	private int port;
	private String loginUUID;
	/**
	 * False unless set, and a reader cannot tell that from an explicit false.
	 */
	private boolean linuxNode;

	public String getNodeName() {
		return nodeName;
	}
	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}
	public String getProtocol() {
		return protocol;
	}
	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public String getLoginUUID() {
		return loginUUID;
	}
	public void setLoginUUID(String loginUUID) {
		this.loginUUID = loginUUID;
	}
	public boolean isLinuxNode() {
		return linuxNode;
	}
	public void setLinuxNode(boolean linuxNode) {
		this.linuxNode = linuxNode;
	}
}
