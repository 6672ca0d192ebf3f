package com.ca.arcflash.failover.model;

/**
 * The backup information kept with a backup session.
 */
public class BackupInfo {
	private ServerInfo serverInfo;

	public ServerInfo getServerInfo() {
		return serverInfo;
	}
	public void setServerInfo(ServerInfo serverInfo) {
		this.serverInfo = serverInfo;
	}
}
