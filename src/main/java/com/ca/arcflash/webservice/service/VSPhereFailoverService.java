package com.ca.arcflash.webservice.service;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Virtual standby of VMs backed up through vSphere: the VMs whose state is watched so that they
 * fail over when they stop.
 */
public class VSPhereFailoverService extends BaseService {
	private static final Logger logger = Logger.getLogger(VSPhereFailoverService.class);
	private static final VSPhereFailoverService instance = new VSPhereFailoverService();

	/**
	 * A concurrent set, so calls from several threads can add VMs at once, and each VM is held
	 * once.
	 */
	private final Set<String> monitoredVMs = ConcurrentHashMap.newKeySet();

	public static VSPhereFailoverService getInstance() {
		return instance;
	}

	/**
	 * Starts watching the VM of the node.
	 */
	public void monitorVM(String afGuid) {
		// add is false for a VM already watched, so a repeated call logs nothing.
		if (monitoredVMs.add(afGuid)) {
			logger.info("Monitoring VM " + afGuid);
		}
	}
}
