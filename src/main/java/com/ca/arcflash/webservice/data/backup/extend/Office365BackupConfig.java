/*
 * Extends BaseBackupConfig with the Office 365 nodes the plan covers. setOffice365NodeList stores
 * the given list itself, so later changes to that list show in this object.
 */
package com.ca.arcflash.webservice.data.backup.extend;

import java.util.List;

/**
 * An Office 365 backup plan.
 */
public class Office365BackupConfig extends BaseBackupConfig {
	private List<Office365Node> office365NodeList;

	public List<Office365Node> getOffice365NodeList() {
		return office365NodeList;
	}
	public void setOffice365NodeList(List<Office365Node> office365NodeList) {
		this.office365NodeList = office365NodeList;
	}
}
