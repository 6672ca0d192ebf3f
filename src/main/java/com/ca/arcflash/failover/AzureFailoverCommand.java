/*
 * Azure variant of the cloud failover command; its driver folder name override gives "MSAzure" as
 * the cloud driver folder name.
 */
package com.ca.arcflash.failover;

import com.ca.arcflash.ha.utils.VCMCloudManager;
import com.ca.arcflash.jobscript.failover.Virtualization;

public class AzureFailoverCommand extends CloudFailoverCommand {
	private static final long serialVersionUID = -5804335335540933527L;

	@Override
	protected VCMCloudManager.CloudInfo getCloudInfo(String afGuid, Virtualization vc) {
		return null;
	}

	@Override
	protected boolean prepareForDriverInject(String driverPath) {
		return false;
	}

	@Override
	protected String cloudDriverFolderName() {
		return "MSAzure";
	}

}
