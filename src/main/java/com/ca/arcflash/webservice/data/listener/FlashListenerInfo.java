package com.ca.arcflash.webservice.data.listener;

/**
 * A listener of this agent's events.
 */
public class FlashListenerInfo {
	public enum ListenerType {
		RPS
	}

	private String wsdlURL;
	private ListenerType type;
	private String uuid;

	public String getWsdlURL() {
		return wsdlURL;
	}
	public void setWsdlURL(String wsdlURL) {
		this.wsdlURL = wsdlURL;
	}
	public ListenerType getType() {
		return type;
	}
	public void setType(ListenerType type) {
		this.type = type;
	}
	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
}
