/*
 * Holds which node a heartbeat belongs to and the host name and port of the monitor that watches
 * it, as a plain bean with no checks.
 */
package com.ca.arcflash.jobscript.heartbeat;

/**
 * The heart beat of a node: the monitor server that watches it.
 */
public class HeartBeatJobScript {
	private String AFGuid;
	private String heartBeatMonitorHostName;
	/**
	 * An int port starts at 0, and no setter checks its range.
	 */
	private int heartBeatMonitorPort;

	public String getAFGuid() {
		return AFGuid;
	}
	public void setAFGuid(String AFGuid) {
		this.AFGuid = AFGuid;
	}
	public String getHeartBeatMonitorHostName() {
		return heartBeatMonitorHostName;
	}
	public void setHeartBeatMonitorHostName(String heartBeatMonitorHostName) {
		this.heartBeatMonitorHostName = heartBeatMonitorHostName;
	}
	public int getHeartBeatMonitorPort() {
		return heartBeatMonitorPort;
	}
	public void setHeartBeatMonitorPort(int heartBeatMonitorPort) {
		this.heartBeatMonitorPort = heartBeatMonitorPort;
	}
}
