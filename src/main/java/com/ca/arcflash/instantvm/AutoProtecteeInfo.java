package com.ca.arcflash.instantvm;

/**
 * A VM or container that a VM group's auto protection leaves out: its id on the hypervisor and
 * its type.
 */
public class AutoProtecteeInfo {
	private String protecteeID;
	/**
	 * The type is a free string; nothing here limits it to VM or container.
	 */
	private String protecteeType;

	public String getProtecteeID() {
		return protecteeID;
	}
	public void setProtecteeID(String protecteeID) {
		this.protecteeID = protecteeID;
	}
	public String getProtecteeType() {
		return protecteeType;
	}
	public void setProtecteeType(String protecteeType) {
		this.protecteeType = protecteeType;
	}
}
