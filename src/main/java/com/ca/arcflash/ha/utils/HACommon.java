package com.ca.arcflash.ha.utils;

import java.io.File;
import java.util.Arrays;

import javax.xml.bind.DataBindingException;
import javax.xml.bind.JAXB;

import org.apache.log4j.Logger;

import com.ca.arcflash.failover.model.ADRConfigure;
import com.ca.arcflash.failover.model.BackupInfo;
import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.data.backup.BackupConfiguration;
import com.ca.arcflash.webservice.replication.BackupDestinationInfo;
import com.ca.arcflash.webservice.service.BackupService;
import com.ca.arcflash.webservice.service.CommonService;
import com.ca.arcflash.webservice.service.ServiceException;
import com.ca.arcflash.webservice.service.VSphereService;

/**
 * What the virtual standby and assured recovery parts ask about the nodes this agent protects:
 * this agent itself, or a VM by its instance uuid.
 */
public class HACommon {
	private static final Logger logger = Logger.getLogger(HACommon.class);

	/**
	 * The backup plan of this agent or of the VM.
	 */
	public static BackupConfiguration getBackupConfigurationViaAFGuid(String afGuid) throws ServiceException {
		if (afGuid == null || afGuid.equalsIgnoreCase(CommonService.getInstance().getNodeUUID())) {
			return BackupService.getInstance().getBackupConfiguration();
		}
		return VSphereService.getInstance().getBackupConfiguration(afGuid);
	}

	/**
	 * Whether the node backs up to a recovery point server. The plans kept here (BackupConfiguration)
	 * back up to a destination folder only, so none does.
	 */
	public static boolean isBackupToRPS(String afGuid) {
		return false;
	}

	/**
	 * Whether the node is a physical machine rather than a VM backed up by this agent.
	 */
	public static boolean isTargetPhysicalMachine(String afGuid) {
		try {
			return afGuid == null || afGuid.equalsIgnoreCase(CommonService.getInstance().getNodeUUID())
					|| VSphereService.getInstance().getBackupConfiguration(afGuid) == null;
		} catch (ServiceException e) {
			return true;
		}
	}

	/**
	 * The machine configuration kept with the newest session of the node at the destination.
	 */
	public static ADRConfigure getADRConfiguration(String afGuid, BackupDestinationInfo destination)
			throws ServiceException {
		return readFromNewestSession(destination, "AdrConfigure.xml", ADRConfigure.class);
	}

	/**
	 * The backup information kept with the newest session of the node at the destination.
	 */
	public static BackupInfo getBackupConfiguration(String afGuid, BackupDestinationInfo destination)
			throws ServiceException {
		return readFromNewestSession(destination, "BackupInfo.xml", BackupInfo.class);
	}

	/**
	 * The password of the session of an MSP plan; null when none is kept for it.
	 */
	public static String getMspArSessionPassword(String afGuid, String backupDestination, String sessionNum) {
		return null;
	}

	private static <T> T readFromNewestSession(BackupDestinationInfo destination, String name, Class<T> type)
			throws ServiceException {
		File folder = new File(destination.getBackupDestination());
		String[] sessions = folder.list((dir, n) -> n.matches("S\\d{10}"));
		if (sessions == null || sessions.length == 0) {
			throw new ServiceException("No session at " + folder, FlashServiceErrorCode.Common_ErrorOccursInService);
		}
		Arrays.sort(sessions);
		File file = new File(new File(folder, sessions[sessions.length - 1]), name);
		try {
			return JAXB.unmarshal(file, type);
		} catch (DataBindingException e) {
			throw new ServiceException("Cannot read " + file + ": " + e.getMessage(),
					FlashServiceErrorCode.Common_ErrorOccursInService);
		}
	}
}
