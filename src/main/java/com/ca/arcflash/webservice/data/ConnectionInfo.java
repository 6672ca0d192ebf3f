/*
 * Holds a destination together with the domain, user name and password used to reach it. All four
 * fields are plain strings that start as null and change only through the setters, and nothing
 * here joins the domain and user name into one qualified name.
 */
package com.ca.arcflash.webservice.data;

/**
 * A destination and the credentials to reach it.
 */
public class ConnectionInfo {
	private String destination;
	private String domain;
	private String userName;
	private String password;

	public String getDestination() {
		return destination;
	}
	public void setDestination(String destination) {
		this.destination = destination;
	}
	public String getDomain() {
		return domain;
	}
	public void setDomain(String domain) {
		this.domain = domain;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
}
