/*
 * Describes one problem from deploying a plan's settings to a node: the node, the kind of problem,
 * its code with parameters, and which settings it concerns.
 */
package com.ca.arcflash.webservice.edge.data.policy;

/**
 * An error or warning (error type 1 / 2) of deploying a plan's settings to a node.
 */
public class PolicyDeploymentError {
	private String nodeName;
	private String nodeUUID;
	private int errorType;
	/**
	 * A string here, while BaseJobArg keeps its error code as a long.
	 */
	private String errorCode;
	/**
	 * Stored as given: the setter keeps the caller's array and the getter hands the same array
	 * back, so changes to it show here.
	 */
	private Object[] errorParameters;
	private int settingsType;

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
	public int getErrorType() {
		return errorType;
	}
	public void setErrorType(int errorType) {
		this.errorType = errorType;
	}
	public String getErrorCode() {
		return errorCode;
	}
	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
	public Object[] getErrorParameters() {
		return errorParameters;
	}
	public void setErrorParameters(Object[] errorParameters) {
		this.errorParameters = errorParameters;
	}
	public int getSettingsType() {
		return settingsType;
	}
	public void setSettingsType(int settingsType) {
		this.settingsType = settingsType;
	}
}
