/*
 * Pairs an Office 365 node UUID with its copy destination. Both strings are null by default,
 * stored unchecked, and not matched against the plan's nodes here.
 */
package com.ca.arcflash.webservice.data.export.extend;

/**
 * The copy destination of one Office 365 node.
 */
public class Office365CopyNode {
	private String nodeUUID;
	private String destination;

	public String getNodeUUID() {
		return nodeUUID;
	}
	public void setNodeUUID(String nodeUUID) {
		this.nodeUUID = nodeUUID;
	}
	public String getDestination() {
		return destination;
	}
	public void setDestination(String destination) {
		this.destination = destination;
	}
}
