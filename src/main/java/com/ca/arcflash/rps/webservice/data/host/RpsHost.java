/*
 * Holds how to reach one recovery point server: host name, user, password, port, whether it uses
 * HTTP, its uuid and a display name.
 */
package com.ca.arcflash.rps.webservice.data.host;

import com.ca.arcflash.common.NotPrintAttribute;

/**
 * A recovery point server: its host, port, protocol and credentials.
 */
public class RpsHost {
	private String rhostname;
	private String username;
	/**
	 * The password is the only field that carries this annotation.
	 */
	@NotPrintAttribute
	private String password;
	/**
	 * A plain int that reads 0 when unset; httpProtocol likewise reads false.
	 */
	private int port;
	private boolean httpProtocol;
	private String uuid;

	public String getRhostname() {
		return rhostname;
	}
	public void setRhostname(String rhostname) {
		this.rhostname = rhostname;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public boolean isHttpProtocol() {
		return httpProtocol;
	}
	public void setHttpProtocol(boolean httpProtocol) {
		this.httpProtocol = httpProtocol;
	}
	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	/**
	 * Kept apart from rhostname, so the name shown can differ from the host that is contacted.
	 */
	private String displayName;

	public String getDisplayName() {
		return displayName;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
}
