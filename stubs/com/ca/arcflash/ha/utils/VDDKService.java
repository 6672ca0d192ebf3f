package com.ca.arcflash.ha.utils;

import org.apache.log4j.Logger;

/**
 * Stand-in for the installer of the VMware disk driver service on this server: the install
 * succeeds (1) and is remembered.
 */
public class VDDKService {
	private static final Logger logger = Logger.getLogger(VDDKService.class);
	private static final VDDKService instance = new VDDKService();

	private boolean installed;

	public static VDDKService getInstance() {
		return instance;
	}

	public synchronized int install() {
		if (!installed) {
			installed = true;
			logger.info("VDDK service vstor2-mntapi20-shared installed.");
		}
		return 1;
	}
}
