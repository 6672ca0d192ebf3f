package com.ca.arcflash.webservice;

import java.util.List;

import com.ca.arcflash.webservice.data.cloud.FlashCloudDisk;

/**
 * Calls of the monitor server of a cloud standby VM, which runs on the proxy instance: the
 * transfer server, and mounting cloud volumes on the proxy.
 */
public interface IFlashService_R16_5 {
	void startHATransCloudServer();

	/**
	 * 0 when none of the disk signatures is on a disk of the proxy.
	 */
	int CheckDiskSignatureConflict(List<String> diskSignatures) throws Exception;

	/**
	 * Attaches the cloud volume to the proxy instance and returns the path of its disk there.
	 */
	String getDiskPathforCloudDisk(FlashCloudDisk cloudDisk) throws Exception;
}
