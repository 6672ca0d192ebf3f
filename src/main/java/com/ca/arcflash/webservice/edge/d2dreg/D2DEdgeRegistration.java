package com.ca.arcflash.webservice.edge.d2dreg;

import java.io.File;

import javax.xml.bind.DataBindingException;
import javax.xml.bind.JAXB;

import org.apache.log4j.Logger;

import com.ca.arcflash.webservice.service.ServiceContext;

/**
 * This agent's registrations to consoles, one file for each kind of console.
 */
public class D2DEdgeRegistration {
	private static final Logger logger = Logger.getLogger(D2DEdgeRegistration.class);

	/**
	 * The registration to the kind of console; null when the agent is not registered to one.
	 */
	public EdgeRegInfo getEdgeRegInfo(ApplicationType type) {
		File file = new File(ServiceContext.getInstance().getEdgeRegFilePath(type.name()));
		if (!file.isFile()) {
			return null;
		}
		try {
			return JAXB.unmarshal(file, EdgeRegInfo.class);
		} catch (DataBindingException e) {
			logger.error("Fail to read the registration " + file, e);
			return null;
		}
	}

	/**
	 * The address of the central management console; empty when not registered.
	 */
	public String getConsoleUrl() {
		EdgeRegInfo info = getEdgeRegInfo(ApplicationType.CentralManagement);
		return info == null || info.getConsoleUrl() == null ? "" : info.getConsoleUrl();
	}
}
