package com.ca.arcflash.webservice.data.backup.extend;

import com.ca.arcflash.webservice.data.backup.BackupConfiguration;

/**
 * What file-share and Office 365 plans share: a backup configuration, known by the plan's
 * global guid and guid.
 */
public class BaseBackupConfig extends BackupConfiguration {
	/**
	 * Both guids are plain strings, null until set. Nothing here checks their form or that they
	 * differ.
	 */
	private String planGlobalGuid;
	private String planGuid;
	/**
	 * False unless set, for both plan kinds that extend this class.
	 */
	private boolean generateCatalog;

	public String getPlanGlobalGuid() {
		return planGlobalGuid;
	}
	public void setPlanGlobalGuid(String planGlobalGuid) {
		this.planGlobalGuid = planGlobalGuid;
	}
	public String getPlanGuid() {
		return planGuid;
	}
	public void setPlanGuid(String planGuid) {
		this.planGuid = planGuid;
	}
	public boolean isGenerateCatalog() {
		return generateCatalog;
	}
	public void setGenerateCatalog(boolean generateCatalog) {
		this.generateCatalog = generateCatalog;
	}
}
