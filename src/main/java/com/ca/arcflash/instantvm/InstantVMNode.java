/*
 * Mutable bean with no logic: the node's identity and login sit beside the session, VM settings
 * and test list, each read and written through its own getter and setter.
 */
package com.ca.arcflash.instantvm;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/**
 * A node an instant VM is made of: its session, the VM settings and the tests to run.
 */
public class InstantVMNode {
	private String nodeName;
	private String nodeUUID;
	private String nodeAuthID;
	private String userName;
	/**
	 * Kept as the plain String it was set with; nothing in this class encodes it.
	 */
	private String password;
	private SessionInfo sessionInfo;
	private VMInfo vmInfo;
	private List<TestMethod> testMethods = new ArrayList<TestMethod>();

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
	public SessionInfo getSessionInfo() {
		return sessionInfo;
	}
	public void setSessionInfo(SessionInfo sessionInfo) {
		this.sessionInfo = sessionInfo;
	}
	public VMInfo getVmInfo() {
		return vmInfo;
	}
	public void setVmInfo(VMInfo vmInfo) {
		this.vmInfo = vmInfo;
	}
	/**
	 * Marked for JAXB, which fills this list through the getter; the setter is named
	 * setArTestMethods, so code that replaces the list calls it by that name, and the getter
	 * returns the live list.
	 */
	@XmlElement
	public List<TestMethod> getTestMethods() {
		return testMethods;
	}
	public void setArTestMethods(List<TestMethod> testMethods) {
		this.testMethods = testMethods;
	}
}
