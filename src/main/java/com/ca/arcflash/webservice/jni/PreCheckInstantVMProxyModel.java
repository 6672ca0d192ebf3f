package com.ca.arcflash.webservice.jni;

import com.ca.arcflash.instantvm.PrecheckCriteria;

/**
 * What the native engine checks of this server before it runs an instant VM: the folder the VM
 * files go to, the node, the job type, the proxy version and the hypervisor (0 Hyper-V, 1 VMware).
 */
public class PreCheckInstantVMProxyModel {
	public String vmConfigPath;
	public String nodeUUID;
	public long jobType;
	public long proxyVersion;
	public long hypervisorType;
	/**
	 * Made here so the native check can fill it in place: isInstantVMProxyMeetRequirement writes
	 * into it the criteria that passed.
	 */
	public PrecheckCriteria precheckCriteria = new PrecheckCriteria();

	public PreCheckInstantVMProxyModel(String vmConfigPath, String nodeUUID, long jobType, long proxyVersion,
			long hypervisorType) {
		this.vmConfigPath = vmConfigPath;
		this.nodeUUID = nodeUUID;
		this.jobType = jobType;
		this.proxyVersion = proxyVersion;
		this.hypervisorType = hypervisorType;
	}
}
