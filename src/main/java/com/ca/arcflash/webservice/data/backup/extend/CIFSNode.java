/*
 * Holds one file share's node UUID, path, login and destination as unchecked strings, all null
 * until set.
 */
package com.ca.arcflash.webservice.data.backup.extend;

import com.ca.arcflash.common.NotPrintAttribute;

/**
 * A file share a plan backs up.
 */
public class CIFSNode {
	private String nodeUUID;
	private String path;
	private String userName;
	/**
	 * password carries NotPrintAttribute while userName does not; both are stored exactly as
	 * given.
	 */
	@NotPrintAttribute
	private String password;
	/**
	 * Each node has its own destination field, so nodes in one plan may name different
	 * destinations.
	 */
	private String destination;

	public String getNodeUUID() {
		return nodeUUID;
	}
	public void setNodeUUID(String nodeUUID) {
		this.nodeUUID = nodeUUID;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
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
	public String getDestination() {
		return destination;
	}
	public void setDestination(String destination) {
		this.destination = destination;
	}
}
