package com.ca.arcflash.failover.model;

/**
 * What the boot volume (Windows) and the system volume (the boot loader) of an ADR configuration
 * are, and on which disks.
 */
public class ADRConfigureUtil {

	public static String getBootVolumeWindowsSystemRootDirectory(ADRConfigure adr) {
		// These getters throw NullPointerException when the boot or system volume is not set.
		return adr.getBootvolume().getWindowsSystemRootDirectory();
	}

	public static String getBootVolumeDiskSignature(ADRConfigure adr) {
		return adr.getBootvolume().getDiskSignature();
	}

	public static String getBootVolumeDriveLetter(ADRConfigure adr) {
		return adr.getBootvolume().getDriveLetter();
	}

	public static String getBootVolumeId(ADRConfigure adr) {
		return adr.getBootvolume().getVolumeId();
	}

	public static String getSystemVolumeDiskSignature(ADRConfigure adr) {
		return adr.getSystemVolume().getDiskSignature();
	}

	public static String getSystemVolumeId(ADRConfigure adr) {
		return adr.getSystemVolume().getVolumeId();
	}

	/**
	 * The disk number of the disk with the signature; -1 when there is none.
	 */
	public static int getDiskIndex(ADRConfigure adr, String diskSignature) {
		for (Disk disk : adr.getDisks()) {
			// Signatures match without case; a disk with a null signature throws
			// NullPointerException.
			if (disk.getSignature().equalsIgnoreCase(diskSignature)) {
				// The first match wins, in disk-number order.
				return disk.getDiskNumber();
			}
		}
		return -1;
	}

	/**
	 * Marks the disks that hold the boot volume and the system volume.
	 */
	public static void updateDiskWithSystemBootVolumeInfo(ADRConfigure adr) {
		for (Disk disk : adr.getDisks()) {
			// A disk holding both volumes gets both marks; every other disk has both cleared.
			disk.setBootVolume(disk.getSignature().equalsIgnoreCase(getBootVolumeDiskSignature(adr)));
			disk.setSystemVolume(disk.getSignature().equalsIgnoreCase(getSystemVolumeDiskSignature(adr)));
		}
	}

	public static boolean isBootAndSystemVolumeOnOneDisk(ADRConfigure adr) {
		// One signature, ignoring case, means one disk.
		return getBootVolumeDiskSignature(adr).equalsIgnoreCase(getSystemVolumeDiskSignature(adr));
	}
}
