package com.ca.arcflash.webservice.data.export;

/**
 * Copy of recovery points to another destination.
 */
public class ScheduledExportConfiguration {
	private String destination;

	public String getDestination() {
		return destination;
	}
	public void setDestination(String destination) {
		this.destination = destination;
	}
}
