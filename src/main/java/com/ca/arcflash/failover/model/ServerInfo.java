package com.ca.arcflash.failover.model;

/**
 * The machine a backup was taken of, as the backup information records it.
 */
public class ServerInfo {
	private String os;

	public String getOs() {
		return os;
	}
	public void setOs(String os) {
		this.os = os;
	}

	// virtual standby
	private String name;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String toFomattedString() {
		// For example, "Server: host\n\tOS: os"; a null name or OS prints as "null".
		return "Server: " + name + "\n\tOS: " + os;
	}
}
