package com.ca.arcflash.instantvm;

import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * The server an instant VM runs on and the account that reaches it.
 */
@XmlSeeAlso({ VMWareInfo.class, HyperVInfo.class })
public class HypervisorInfo {
	// @XmlSeeAlso on this class lets JAXB write and read the listed subclasses with their type.
	// This way, an XML copy of a script keeps the server as that subclass.
	private String hostname;
	private String userName;
	private String password;

	public String getHostname() {
		return hostname;
	}
	public void setHostname(String hostname) {
		this.hostname = hostname;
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
