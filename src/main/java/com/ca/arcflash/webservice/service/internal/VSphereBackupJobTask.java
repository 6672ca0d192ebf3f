/*
 * The job and the virtual machine's details are fixed at construction, so a queue can look them up
 * without opening the job.
 */
package com.ca.arcflash.webservice.service.internal;

import com.ca.arcflash.webservice.data.vsphere.VirtualMachine;
import com.ca.arcflash.webservice.scheduler.extend.BaseExtendJob;
import com.ca.arcflash.webservice.scheduler.extend.ExtendLocalJobQueueTask;

/**
 * A virtual machine backup waiting in a job queue.
 */
public class VSphereBackupJobTask extends ExtendLocalJobQueueTask<BaseExtendJob> {
	private final String vmInstanceUUID;
	private final VirtualMachine virtualMachine;

	public VSphereBackupJobTask(BaseExtendJob job, String vmInstanceUUID, VirtualMachine virtualMachine) {
		super(job, false, false);
		this.vmInstanceUUID = vmInstanceUUID;
		this.virtualMachine = virtualMachine;
	}

	public String getVMInstanceUUID() {
		return vmInstanceUUID;
	}

	public VirtualMachine getVirtualMachine() {
		return virtualMachine;
	}

	/**
	 * The base task keeps the job, and this getter returns it.
	 */
	public BaseExtendJob getVMBackupJob() {
		return getJob();
	}
}
