package com.ca.arcflash.repository;

import com.ca.arcflash.failover.model.ADRConfigure;

/**
 * Where the volumes of a node's machine start on their disks.
 */
public class RepositoryManager {
	public static long getSystemVolumeOffset(ADRConfigure adr) {
		return adr.getSystemVolume().getPartitionOffset();
	}

	public static long getBootVolumeOffset(ADRConfigure adr) {
		return adr.getBootvolume().getPartitionOffset();
	}
}
