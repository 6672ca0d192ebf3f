/*
 * Pairs a file-share node UUID with its copy destination. Both strings are null by default and
 * stored unchecked, and nothing here matches the UUID against the plan's nodes.
 */
package com.ca.arcflash.webservice.data.export.extend;

/**
 * The copy destination of one file-share node.
 */
public class CIFSCopyNode {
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
