package com.ca.arcflash.webservice;

import com.ca.arcflash.webservice.data.VersionInfo;
import com.ca.arcflash.webservice.data.backup.BackupConfiguration;
import com.ca.arcflash.webservice.data.vsphere.VMBackupConfiguration;
import com.ca.arcflash.webservice.data.vsphere.VirtualMachine;
import com.ca.arcflash.webservice.service.ServiceException;

/**
 * The service an agent offers to other agents: login, its version and its backup plans.
 */
public interface IFlashService_R16_5 {
	void validateUser(String userName, String password, String domain) throws ServiceException;

	void validateUserByUUID(String uuid) throws ServiceException;

	VersionInfo getVersionInfo();

	BackupConfiguration getBackupConfiguration() throws ServiceException;

	VMBackupConfiguration getVMBackupConfiguration(VirtualMachine vm) throws ServiceException;
}
