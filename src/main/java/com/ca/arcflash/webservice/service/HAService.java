package com.ca.arcflash.webservice.service;

/**
 * Virtual standby and the Hyper-V servers it reaches through the native engine.
 */
public class HAService extends BaseService {
	private static final HAService instance = new HAService();

	public static HAService getInstance() {
		return instance;
	}
}
