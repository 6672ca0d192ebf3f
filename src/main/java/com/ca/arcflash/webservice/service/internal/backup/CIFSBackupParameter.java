package com.ca.arcflash.webservice.service.internal.backup;

import com.ca.arcflash.webservice.data.backup.BackupConfiguration;
import com.ca.arcflash.webservice.data.backup.extend.CIFSBackupConfig;
import com.ca.arcflash.webservice.service.AbstractBackupService;

/**
 * What a makeup processor needs to know of a file-share node: its plan, holding only the node.
 */
public class CIFSBackupParameter extends AbstractBackupParameter {
	private final CIFSBackupConfig singleNodeConfig;

	/**
	 * Holds the generic plan beside the file-share plan of the one node, as a makeup needs both.
	 */
	public CIFSBackupParameter(AbstractBackupService service, BackupConfiguration backupConfiguration,
			CIFSBackupConfig singleNodeConfig) {
		super(service, backupConfiguration);
		this.singleNodeConfig = singleNodeConfig;
	}

	public CIFSBackupConfig getSingleNodeConfig() {
		return singleNodeConfig;
	}
}
