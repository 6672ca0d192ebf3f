package com.ca.arcflash.webservice;

import java.util.List;

import com.ca.arcflash.webservice.data.VersionInfo;
import com.ca.arcflash.webservice.data.backup.BackupConfiguration;
import com.ca.arcflash.webservice.data.cloud.FlashCloudDisk;
import com.ca.arcflash.webservice.data.vsphere.VMBackupConfiguration;
import com.ca.arcflash.webservice.data.vsphere.VirtualMachine;
import com.ca.arcflash.webservice.service.ServiceException;

/**
 * The service an agent offers to other agents: login, its version and its backup plans.
 */
public interface IFlashService_R16_5 {
	/**
	 * Signs the caller in with an account, or below, with a UUID.
	 */
	void validateUser(String userName, String password, String domain) throws ServiceException;

	void validateUserByUUID(String uuid) throws ServiceException;

	/**
	 * The version of this agent.
	 */
	VersionInfo getVersionInfo();

	/**
	 * The backup plan of this agent itself. The one below is for a VM it protects.
	 */
	BackupConfiguration getBackupConfiguration() throws ServiceException;

	VMBackupConfiguration getVMBackupConfiguration(VirtualMachine vm) throws ServiceException;

	// virtual standby: the version with the cloud instance the agent runs on, VM
	// monitoring, and, on the monitor server of a cloud standby VM (the proxy instance), the
	// transfer server and mounting cloud volumes
	VersionInfo getLiteVersionInfo(boolean full);

	void monitorVMForHA(String afGuid);

	/**
	 * Runs on the proxy instance of a cloud standby VM.
	 */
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
