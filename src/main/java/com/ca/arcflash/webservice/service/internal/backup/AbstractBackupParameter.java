package com.ca.arcflash.webservice.service.internal.backup;

import com.ca.arcflash.webservice.data.backup.BackupConfiguration;
import com.ca.arcflash.webservice.service.AbstractBackupService;

/**
 * What a makeup processor needs to know of a backup: the service that runs it and its plan.
 */
public abstract class AbstractBackupParameter {
	private final AbstractBackupService service;
	private final BackupConfiguration backupConfiguration;

	/**
	 * Both are held as given; the plan is in its generic form, and subclasses add the typed plan
	 * of one node.
	 */
	protected AbstractBackupParameter(AbstractBackupService service, BackupConfiguration backupConfiguration) {
		this.service = service;
		this.backupConfiguration = backupConfiguration;
	}

	public AbstractBackupService getService() {
		return service;
	}

	public BackupConfiguration getBackupConfiguration() {
		return backupConfiguration;
	}
}
