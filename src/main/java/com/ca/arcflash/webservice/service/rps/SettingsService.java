package com.ca.arcflash.webservice.service.rps;

import org.apache.log4j.Logger;

import com.ca.arcflash.rps.webservice.endpoint.IRPSService4D2D;

/**
 * Settings this service reads from recovery point servers.
 */
public class SettingsService {
	private static final Logger logger = Logger.getLogger(SettingsService.class);
	private static final SettingsService instance = new SettingsService();

	public static SettingsService instance() {
		return instance;
	}

	/**
	 * The uuid of the recovery point server; null when it cannot be reached.
	 */
	public String getRpsServerUUID(String host, String userName, String password, String protocol, int port) {
		try {
			IRPSService4D2D client = RPSServiceProxyManager.getRPSServiceClient(host, userName, password, port,
					protocol, "");
			return client == null ? null : client.getRPSServerUUID();
		} catch (Exception e) {
			logger.error("Fail to get the uuid of recovery point server " + host + ": " + e.getMessage());
			return null;
		}
	}
}
