package com.ca.arcflash.failover.model;

import com.ca.arcflash.jobscript.failover.NetworkAdapter;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * The machine configuration (disks, network adapters, firmware) kept with a backup session.
 */
public class ADRConfigure {
	private SortedSet<NetworkAdapter> netadapters = new TreeSet<NetworkAdapter>();
	private String OSVersion;
	private boolean UEFI;
	private boolean x86;
	private List<Disk> disks = new ArrayList<Disk>();

	public SortedSet<NetworkAdapter> getNetadapters() {
		return netadapters;
	}
	public void setNetadapters(SortedSet<NetworkAdapter> netadapters) {
		this.netadapters = netadapters;
	}
	public String getOSVersion() {
		return OSVersion;
	}
	public void setOSVersion(String OSVersion) {
		this.OSVersion = OSVersion;
	}
	public boolean isUEFI() {
		return UEFI;
	}
	public void setUEFI(boolean UEFI) {
		this.UEFI = UEFI;
	}
	public boolean isX86() {
		return x86;
	}
	public void setX86(boolean x86) {
		this.x86 = x86;
	}
	public List<Disk> getDisks() {
		return disks;
	}
	public void setDisks(List<Disk> disks) {
		this.disks = disks;
	}
}
