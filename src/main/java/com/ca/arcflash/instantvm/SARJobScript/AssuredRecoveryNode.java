/*
 * Bean for one node to test: name, ids, login, protocol and port, with a flag for agentless backup
 * and a link to another node object that acts as its proxy. Values are stored as given; unset
 * strings stay null and port stays 0.
 */
package com.ca.arcflash.instantvm.SARJobScript;

/**
 * A node an assured recovery task tests, with how to reach it; an agentless (host-based) node is
 * reached through its proxy.
 */
public class AssuredRecoveryNode {
	private String nodeName;
	private String nodeUUID;
	private String nodeAuthID;
	private String userName;
	private String password;
	private String protocol;
	private int port;
	/**
	 * Set apart from agentlessNodeProxy; nothing here requires a proxy when the flag is true or
	 * clears it when false.
	 */
	private boolean isAgentlessBackup;
	/**
	 * Same type as this class, so a proxy can itself hold a proxy; code that follows the link
	 * decides how deep to go.
	 */
	private AssuredRecoveryNode agentlessNodeProxy;

	public String getNodeName() {
		return nodeName;
	}
	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}
	public String getNodeUUID() {
		return nodeUUID;
	}
	public void setNodeUUID(String nodeUUID) {
		this.nodeUUID = nodeUUID;
	}
	public String getNodeAuthID() {
		return nodeAuthID;
	}
	public void setNodeAuthID(String nodeAuthID) {
		this.nodeAuthID = nodeAuthID;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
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
	public boolean getIsAgentlessBackup() {
		return isAgentlessBackup;
	}
	public void setIsAgentlessBackup(boolean isAgentlessBackup) {
		this.isAgentlessBackup = isAgentlessBackup;
	}
	public AssuredRecoveryNode getAgentlessNodeProxy() {
		return agentlessNodeProxy;
	}
	public void setAgentlessNodeProxy(AssuredRecoveryNode agentlessNodeProxy) {
		this.agentlessNodeProxy = agentlessNodeProxy;
	}
}
