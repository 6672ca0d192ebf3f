package com.ca.arcflash.webservice.common;

import com.ca.arcflash.webservice.data.vsphere.VMBackupConfiguration;
import com.ca.arcflash.webservice.service.ServiceException;

/**
 * Finds the hypervisor whose licence a VM backup uses.
 */
public class VSphereLicenseCheck {
	private static final VSphereLicenseCheck instance = new VSphereLicenseCheck();

	public static VSphereLicenseCheck getInstance() {
		return instance;
	}

	/**
	 * The hypervisor host of the VM the configuration protects.
	 */
	public HyperVisorInfo getHyperVisorInfo(VMBackupConfiguration configuration) throws ServiceException {
		HyperVisorInfo info = new HyperVisorInfo();
		// The ESX server of the VM being backed up. It may be null, and the licence check then
		// refuses it.
		info.hostname = configuration.getBackupVM().getEsxServerName();
		return info;
	}

	public static class HyperVisorInfo {
		/**
		 * Set only by getHyperVisorInfo. There is no setter.
		 */
		private String hostname;

		public String getHostname() {
			return hostname;
		}
	}
}
