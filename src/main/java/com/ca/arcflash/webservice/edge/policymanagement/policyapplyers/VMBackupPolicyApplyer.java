package com.ca.arcflash.webservice.edge.policymanagement.policyapplyers;

import com.ca.arcflash.webservice.data.vsphere.BackupVM;
import com.ca.arcflash.webservice.service.VMCopyService;

/**
 * Applies the parts of a plan to the VMs it protects.
 */
public class VMBackupPolicyApplyer {

	/**
	 * Takes the copy (scheduled export) settings of the plan off the VM.
	 */
	public void unapplyScheduledExportSettings(BackupVM backupVM) {
		// The VM is named by its instance UUID. A null backupVM throws NullPointerException before
		// the service is reached.
		VMCopyService.getInstance().removeScheduledExportConfiguration(backupVM.getInstanceUUID());
	}
}
