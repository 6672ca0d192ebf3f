package com.ca.arcflash.webservice.common;

import org.apache.log4j.Logger;

import com.ca.arcflash.webservice.edge.license.LICENSEDSTATUS;
import com.ca.arcflash.webservice.service.CommonService;

/**
 * Asks the licence component of the native engine whether a job may run.
 */
public class LicenseCheckManager {
	private static final Logger logger = Logger.getLogger(LicenseCheckManager.class);
	/**
	 * Created once, when the class loads.
	 */
	private static final LicenseCheckManager instance = new LicenseCheckManager();

	public static LicenseCheckManager getInstance() {
		return instance;
	}

	/**
	 * The licence status of VM backups on the hypervisor, as the licence component answers it.
	 */
	public LICENSEDSTATUS checkVSphereBackupLicense(VSphereLicenseCheck.HyperVisorInfo hyperVisorInfo,
			boolean allowTrial) throws LicenseCheckException {
		// A missing host is refused before the native call, so the licence component always gets a
		// host name.
		if (hyperVisorInfo == null || hyperVisorInfo.getHostname() == null) {
			throw new LicenseCheckException("No hypervisor to check the licence of");
		}
		LICENSEDSTATUS status = CommonService.getInstance().getNativeFacade()
				.checkVSphereBackupLicense(hyperVisorInfo.getHostname(), allowTrial);
		// Every check and its answer are logged.
		logger.info("VM backup licence of " + hyperVisorInfo.getHostname() + " is " + status);
		return status;
	}
}
