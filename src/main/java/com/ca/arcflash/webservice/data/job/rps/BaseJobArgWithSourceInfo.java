/*
 * Holds how to reach the submitting node (name, protocol, port, login uuid and IP addresses) as
 * plain properties with no checks.
 */
package com.ca.arcflash.webservice.data.job.rps;

import java.util.ArrayList;
import java.util.List;

/**
 * The node that submits a job: its name, protocol, port, login and addresses.
 */
public class BaseJobArgWithSourceInfo {
	private String localD2DName;
	private String localD2DProtocol;
	private int localD2DPort;
	private String d2dLoginUUID;
	/**
	 * Starts as an empty list, so getIpList returns null only after setIpList is given null. The
	 * setter keeps the caller's list, so later changes to that list show here.
	 */
	private List<String> ipList = new ArrayList<String>();

	public String getLocalD2DName() {
		return localD2DName;
	}
	public void setLocalD2DName(String localD2DName) {
		this.localD2DName = localD2DName;
	}
	public String getLocalD2DProtocol() {
		return localD2DProtocol;
	}
	public void setLocalD2DProtocol(String localD2DProtocol) {
		this.localD2DProtocol = localD2DProtocol;
	}
	public int getLocalD2DPort() {
		return localD2DPort;
	}
	public void setLocalD2DPort(int localD2DPort) {
		this.localD2DPort = localD2DPort;
	}
	public String getD2dLoginUUID() {
		return d2dLoginUUID;
	}
	public void setD2dLoginUUID(String d2dLoginUUID) {
		this.d2dLoginUUID = d2dLoginUUID;
	}
	public List<String> getIpList() {
		return ipList;
	}
	public void setIpList(List<String> ipList) {
		this.ipList = ipList;
	}
}
