package com.ca.arcflash.webservice.data;

/**
 * A machine as peers know it: its name, port and protocol.
 */
public class TrustedHost {
	private String name;
	private int port;
	private String protocol;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public String getProtocol() {
		return protocol;
	}
	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
}
