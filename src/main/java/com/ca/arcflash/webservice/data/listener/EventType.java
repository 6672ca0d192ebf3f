package com.ca.arcflash.webservice.data.listener;

/**
 * The events a listener gets.
 */
public enum EventType {
	/**
	 * Default is the only event. FlashListenerInfo.eventType stays null until set, not Default.
	 */
	Default
}
