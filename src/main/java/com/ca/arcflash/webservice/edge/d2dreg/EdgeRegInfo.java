package com.ca.arcflash.webservice.edge.d2dreg;

/**
 * A console registration.
 */
public class EdgeRegInfo {
	private String edgeWSDL;
	private String edgeUUID;
	private String consoleUrl;

	public String getEdgeWSDL() {
		return edgeWSDL;
	}
	public void setEdgeWSDL(String edgeWSDL) {
		this.edgeWSDL = edgeWSDL;
	}
	public String getEdgeUUID() {
		return edgeUUID;
	}
	public void setEdgeUUID(String edgeUUID) {
		this.edgeUUID = edgeUUID;
	}
	public String getConsoleUrl() {
		return consoleUrl;
	}
	public void setConsoleUrl(String consoleUrl) {
		this.consoleUrl = consoleUrl;
	}
}
