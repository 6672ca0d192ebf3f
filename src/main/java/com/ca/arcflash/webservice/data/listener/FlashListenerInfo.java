package com.ca.arcflash.webservice.data.listener;

/**
 * A listener that gets the events of a node: where it listens, its kind and the events.
 */
public class FlashListenerInfo {
	/**
	 * wsdlURL is kept as given; nothing here checks its form.
	 */
	private String wsdlURL;
	private ListenerType type;
	private String uuid;
	private EventType eventType;

	/**
	 * RPS is the only listener kind, and type stays null until set.
	 */
	public enum ListenerType {
		RPS
	}
	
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
	public EventType getEventType() {
		return eventType;
	}
	public void setEventType(EventType eventType) {
		this.eventType = eventType;
	}
}
