package com.ca.arcflash.webservice.edge.d2dreg;

/**
 * The registration of this agent with a management console: the console's service address and
 * the uuid it knows this agent by.
 */
public class EdgeRegInfo {
	/**
	 * getRegStatus compares edgeUUID ignoring case and counts a null uuid as another console.
	 */
	private String edgeWSDL;
	private String edgeUUID;
	/**
	 * edgeHostName and consoleUrl stay null until set. getConsoleUrl of the registration service
	 * turns a null url into an empty string.
	 */
	private String edgeHostName;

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
	/**
	 * The address of the console's pages, for links in mails.
	 */
	private String consoleUrl;

	public String getConsoleUrl() {
		return consoleUrl;
	}
	public void setConsoleUrl(String consoleUrl) {
		this.consoleUrl = consoleUrl;
	}
	public String getEdgeHostName() {
		return edgeHostName;
	}
	public void setEdgeHostName(String edgeHostName) {
		this.edgeHostName = edgeHostName;
	}
}
