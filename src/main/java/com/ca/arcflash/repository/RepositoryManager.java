package com.ca.arcflash.repository;

import com.ca.arcflash.failover.model.ADRConfigure;

/**
 * What the virtualization targets support.
 */
public class RepositoryManager {
	/**
	 * Whether a generation 2 Hyper-V VM can run the guest: a 64-bit Windows 6.2 (2012) or later on
	 * Hyper-V 6.3 (2012 R2) or later.
	 */
	public static boolean IsTargetPlatformSupportVMGeneretion2(String osVersion, boolean is64Bit, String hypervVersion) {
		// For example "10.0" on "6.3" passes; "6.1" fails the guest check, and "6.2" fails the
		// Hyper-V check.
		return is64Bit && atLeast(osVersion, 6, 2) && atLeast(hypervVersion, 6, 3);
	}

	private static boolean atLeast(String version, int major, int minor) {
		try {
			// "6.3.9600" gives 6 and 3; a bare "6" counts as 6.0.
			String[] parts = version.split("\\.");
			int versionMajor = Integer.parseInt(parts[0]);
			int versionMinor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
			return versionMajor > major || (versionMajor == major && versionMinor >= minor);
		} catch (RuntimeException e) {
			return false;
		}
	}

	// virtual standby
	public static long getSystemVolumeOffset(ADRConfigure adr) {
		return adr.getSystemVolume().getPartitionOffset();
	}

	public static long getBootVolumeOffset(ADRConfigure adr) {
		return adr.getBootvolume().getPartitionOffset();
	}
}
