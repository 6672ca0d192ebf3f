package com.ca.arcflash.rps.webservice.data.host;

/**
 * A node that registers with a recovery point server: how the server reaches it back.
 */
public class RegisterNodeInfo {
	private String nodeName;
	private Long port;
	private String protocol;
	private String loginUUID;
	private String clientUUID;
	private String vmInstanceUUID;
	private boolean linuxNode;

	public String getNodeName() {
		return nodeName;
	}
	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}
	public Long getPort() {
		return port;
	}
	public void setPort(Long port) {
		this.port = port;
	}
	public String getProtocol() {
		return protocol;
	}
	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
	public String getLoginUUID() {
		return loginUUID;
	}
	public void setLoginUUID(String loginUUID) {
		this.loginUUID = loginUUID;
	}
	public String getClientUUID() {
		return clientUUID;
	}
	public void setClientUUID(String clientUUID) {
		this.clientUUID = clientUUID;
	}
	public String getVmInstanceUUID() {
		return vmInstanceUUID;
	}
	public void setVmInstanceUUID(String vmInstanceUUID) {
		this.vmInstanceUUID = vmInstanceUUID;
	}
	public boolean isLinuxNode() {
		return linuxNode;
	}
	public void setLinuxNode(boolean linuxNode) {
		this.linuxNode = linuxNode;
	}
}
