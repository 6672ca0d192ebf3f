/*
 * Pairs a node's uuid with its ArcNodeType; both stay null until set, and nothing checks the uuid.
 */
package com.ca.arcflash.webservice.data.node;

public class ArcNodeInfo {
	private String nodeuuid;
	private ArcNodeType type;

	public String getNodeuuid() {
		return nodeuuid;
	}
	public void setNodeuuid(String nodeuuid) {
		this.nodeuuid = nodeuuid;
	}
	public ArcNodeType getType() {
		return type;
	}
	public void setType(ArcNodeType type) {
		this.type = type;
	}
}
