package com.ca.arcflash.failover.model;

import com.ca.arcflash.jobscript.failover.NetworkAdapter;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The machine configuration (disks, volumes, network adapters, firmware) kept with a backup
 * session (AdrConfigure.xml). The boot volume holds Windows, the system volume the boot loader.
 */
@XmlRootElement(name = "ADRConfigure")
public class ADRConfigure {
	/**
	 * A TreeSet keeps adapters sorted and unique by their ordering; two that compare equal keep
	 * only the first.
	 */
	private SortedSet<NetworkAdapter> netadapters = new TreeSet<NetworkAdapter>();
	private String OSVersion;
	/**
	 * True for UEFI firmware.
	 */
	private boolean UEFI;
	private boolean x86;
	/**
	 * Sorted by disk number; two disks with the same number keep only the first added.
	 */
	private SortedSet<Disk> disks = new TreeSet<Disk>();

	public SortedSet<NetworkAdapter> getNetadapters() {
		return netadapters;
	}
	/**
	 * A set passed in replaces the default and keeps its own ordering.
	 */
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
	public SortedSet<Disk> getDisks() {
		return disks;
	}
	public void setDisks(SortedSet<Disk> disks) {
		this.disks = disks;
	}

	// virtual standby
	private Volume bootvolume;
	/**
	 * May sit on the same disk as the boot volume; see isBootAndSystemVolumeOnOneDisk.
	 */
	private Volume systemVolume;
	private boolean partialAdrconfigure;

	/**
	 * Null until set; the ADRConfigureUtil getters then throw NullPointerException.
	 */
	public Volume getBootvolume() {
		return bootvolume;
	}
	public void setBootvolume(Volume bootvolume) {
		this.bootvolume = bootvolume;
	}
	public Volume getSystemVolume() {
		return systemVolume;
	}
	public void setSystemVolume(Volume systemVolume) {
		this.systemVolume = systemVolume;
	}
	/**
	 * True when the session holds only some of the machine's volumes.
	 */
	public boolean isPartialAdrconfigure() {
		return partialAdrconfigure;
	}
	public void setPartialAdrconfigure(boolean partialAdrconfigure) {
		this.partialAdrconfigure = partialAdrconfigure;
	}
}
