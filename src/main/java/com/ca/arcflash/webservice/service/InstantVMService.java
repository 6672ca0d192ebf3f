package com.ca.arcflash.webservice.service;

import org.apache.log4j.Logger;

import com.ca.arcflash.instantvm.SessionInfo;
import com.ca.arcflash.webservice.common.LicenseCheckException;
import com.ca.arcflash.webservice.edge.license.LICENSEDSTATUS;

/**
 * Instant VMs: VMs run straight from a backup session, which assured recovery tests use.
 */
public class InstantVMService extends BaseService {
	private static final Logger logger = Logger.getLogger(InstantVMService.class);
	private static final InstantVMService instance = new InstantVMService();

	public static InstantVMService getInstance() {
		return instance;
	}

	/**
	 * The licence status of instant VMs of the node, as the licence component answers it.
	 */
	public LICENSEDSTATUS checkLicense(String nodeName, String nodeUUID, SessionInfo session, boolean allowTrial)
			throws LicenseCheckException {
		// A null or empty node name is refused before the native check; the uuid only names the
		// node in that error.
		if (nodeName == null || nodeName.isEmpty()) {
			throw new LicenseCheckException("No machine information of node " + nodeUUID);
		}
		LICENSEDSTATUS status = getNativeFacade().checkInstantVMLicense(nodeName, allowTrial);
		logger.info("Instant VM licence of node " + nodeName + " is " + status);
		return status;
	}
}
