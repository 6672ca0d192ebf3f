package com.ca.arcflash.webservice.service.internal.backup;

import com.ca.arcflash.webservice.data.backup.BackupConfiguration;
import com.ca.arcflash.webservice.data.backup.extend.Office365BackupConfig;
import com.ca.arcflash.webservice.service.AbstractBackupService;

/**
 * What a makeup processor needs to know of an Office 365 node: its plan, holding only the node.
 */
public class Office365BackupParameter extends AbstractBackupParameter {
	private final Office365BackupConfig singleNodeConfig;

	/**
	 * In dealWithMissedBackup the generic plan is converted from this same single-node plan, so
	 * both describe one node.
	 */
	public Office365BackupParameter(AbstractBackupService service, BackupConfiguration backupConfiguration,
			Office365BackupConfig singleNodeConfig) {
		super(service, backupConfiguration);
		this.singleNodeConfig = singleNodeConfig;
	}

	public Office365BackupConfig getSingleNodeConfig() {
		return singleNodeConfig;
	}
}
