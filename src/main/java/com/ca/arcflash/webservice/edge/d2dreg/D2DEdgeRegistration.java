package com.ca.arcflash.webservice.edge.d2dreg;

import org.apache.log4j.Logger;

import com.ca.arcflash.webservice.service.BaseService;
import com.ca.arcflash.webservice.service.ServiceContext;
import com.ca.arcflash.webservice.service.ServiceException;

/**
 * Reads the registrations of this agent with management consoles, one file per application in
 * the configuration folder.
 */
public class D2DEdgeRegistration extends BaseService {
	private static final Logger logger = Logger.getLogger(D2DEdgeRegistration.class);

	/**
	 * The registration with the console application, or null when the agent is not registered.
	 */
	public EdgeRegInfo getEdgeRegInfo(ApplicationType type) {
		try {
			// type.name() picks the file. A null type throws NullPointerException, which the catch
			// does not take.
			return readConfiguration(ServiceContext.getInstance().getEdgeRegistrationFilePath(type.name()),
					EdgeRegInfo.class);
		} catch (ServiceException e) {
			logger.error("Fail to read the console registration of " + type, e);
			// A failed read is logged and then treated like no registration.
			return null;
		}
	}

	/**
	 * The address of the central management console's pages; empty when not registered.
	 */
	public String getConsoleUrl() {
		EdgeRegInfo info = getEdgeRegInfo(ApplicationType.CentralManagement);
		// No registration and a registration with no console url both give an empty string.
		return info == null || info.getConsoleUrl() == null ? "" : info.getConsoleUrl();
	}

	/**
	 * How this agent is registered with the console application: 0 with none, 1 with the console
	 * of the uuid, 2 with another console.
	 */
	public int getRegStatus(String edgeUUID, ApplicationType type) {
		EdgeRegInfo info = getEdgeRegInfo(type);
		if (info == null) {
			return 0;
		}
		// The uuid compare ignores case. A registration with no uuid counts as another console
		// (2).
		return info.getEdgeUUID() != null && info.getEdgeUUID().equalsIgnoreCase(edgeUUID) ? 1 : 2;
	}
}
