/*
 * Carries what a node sends when it registers with a recovery point server: name, port, protocol,
 * uuids, Linux flag, type number, IP list, SID, VM and VM host names and backup destination, all
 * as plain fields with no checks.
 */
package com.ca.arcflash.rps.webservice.data.host;

import java.util.List;

/**
 * A node that registers with a recovery point server: how the server reaches it back.
 */
public class RegisterNodeInfo {
	private String nodeName;
	/**
	 * Port is a boxed Long, so it reads null when never set, and unboxing that null into a long
	 * throws NullPointerException.
	 */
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

	/**
	 * An int whose values are chosen by callers; it reads 0 when unset.
	 */
	private int type;
	/**
	 * The list is stored and returned by reference and is null until set, unlike the empty lists
	 * that the replication beans start with.
	 */
	private List<String> ipList;
	private String d2dSID;
	private String vmName;
	private String vmHostName;
	/**
	 * Kept as free text; nothing here checks that it is a path.
	 */
	private String backupDestination;

	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public List<String> getIpList() {
		return ipList;
	}
	public void setIpList(List<String> ipList) {
		this.ipList = ipList;
	}
	public String getD2dSID() {
		return d2dSID;
	}
	public void setD2dSID(String d2dSID) {
		this.d2dSID = d2dSID;
	}
	public String getVmName() {
		return vmName;
	}
	public void setVmName(String vmName) {
		this.vmName = vmName;
	}
	public String getVmHostName() {
		return vmHostName;
	}
	public void setVmHostName(String vmHostName) {
		this.vmHostName = vmHostName;
	}
	public String getBackupDestination() {
		return backupDestination;
	}
	public void setBackupDestination(String backupDestination) {
		this.backupDestination = backupDestination;
	}
}
