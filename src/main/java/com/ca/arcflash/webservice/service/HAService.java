package com.ca.arcflash.webservice.service;

import com.ca.arcflash.ha.utils.VDDKService;
import com.ca.arcflash.webservice.WebServiceClientProxy;
import com.ca.arcflash.webservice.WebServiceFactory;

/**
 * Virtual standby and the Hyper-V servers it reaches through the native engine.
 */
public class HAService extends BaseService {
	private static final HAService instance = new HAService();

	public static HAService getInstance() {
		return instance;
	}

	/**
	 * Installs the VMware disk driver service; 1 to 4 when it is installed, 3010 when this server
	 * must restart first.
	 */
	public int installVDDKService() {
		return VDDKService.getInstance().install();
	}

	/**
	 * A client of the instant VM service of the agent, logged in with the login uuid.
	 */
	public static WebServiceClientProxy getInstantVMService(String loginUUID, String host, int port, String protocol)
			throws ServiceException {
		WebServiceClientProxy proxy = WebServiceFactory.getFlassService(protocol, host, port, "IInstantVMService", 0, 0);
		proxy.getServiceV2().validateUserByUUID(loginUUID);
		return proxy;
	}
}
