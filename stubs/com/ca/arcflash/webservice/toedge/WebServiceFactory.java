package com.ca.arcflash.webservice.toedge;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.ws.WebServiceException;

/**
 * Stand-in for the factory of management console clients: a console is found by the address of
 * its service in an in-process table that a run or a test fills; an unknown address fails as a
 * lost connection does.
 */
public class WebServiceFactory {
	private static final Map<String, Object> services = new ConcurrentHashMap<String, Object>();

	/**
	 * Puts the console service at the address; null removes it.
	 */
	public static void register(String wsdl, Object service) {
		if (service == null) {
			services.remove(wsdl);
		} else {
			services.put(wsdl, service);
		}
	}

	public static Object getEdgeService(String wsdl, Class<?> serviceInterface) {
		Object service = wsdl == null ? null : services.get(wsdl);
		if (service == null || !serviceInterface.isInstance(service)) {
			throw new WebServiceException("Cannot connect to " + wsdl);
		}
		return service;
	}
}
