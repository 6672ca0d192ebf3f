package com.ca.arcflash.ha.model;

/**
 * The standby VM of a node in the repository: its id and name, the last replicated session and whether the monitor has it.
 */
public class ReplicaRoot {
	private String vmuuid;
	private String vmname;
	/**
	 * Null until set; starts empty for a new entry.
	 */
	private String lastSessionGuid;
	/**
	 * Starts false.
	 */
	private boolean sendToMonitor;

	public String getVmuuid() {
		return vmuuid;
	}
	public void setVmuuid(String vmuuid) {
		this.vmuuid = vmuuid;
	}
	public String getVmname() {
		return vmname;
	}
	public void setVmname(String vmname) {
		this.vmname = vmname;
	}
	public String getLastSessionGuid() {
		return lastSessionGuid;
	}
	public void setLastSessionGuid(String lastSessionGuid) {
		this.lastSessionGuid = lastSessionGuid;
	}
	public boolean isSendToMonitor() {
		return sendToMonitor;
	}
	public void setSendToMonitor(boolean sendToMonitor) {
		this.sendToMonitor = sendToMonitor;
	}
}
