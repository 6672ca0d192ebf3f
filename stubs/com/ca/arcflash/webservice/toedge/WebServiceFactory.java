package com.ca.arcflash.webservice.toedge;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.ws.WebServiceException;

/**
 * Stand-in for the web-service client factory of the management console. Instead of SOAP over
 * the network, a console is an object in an in-process table under the host and port of its
 * service address, filled by a test or by the program that starts the service; an address with
 * no console there fails as a lost connection does.
 */
public class WebServiceFactory {
	private static final Map<String, Object> consoles = new ConcurrentHashMap<String, Object>();

	public static void addConsole(String host, int port, Object console) {
		consoles.put(host.toLowerCase() + ":" + port, console);
	}

	public static void removeConsole(String host, int port) {
		consoles.remove(host.toLowerCase() + ":" + port);
	}

	/**
	 * The console at the service address, as the service interface asked for.
	 */
	public static Object getEdgeService(String wsdl, Class<?> serviceClass) {
		try {
			URL url = new URL(wsdl);
			Object console = consoles.get(url.getHost().toLowerCase() + ":" + url.getPort());
			if (console == null || !serviceClass.isInstance(console)) {
				throw new WebServiceException("Could not connect to " + wsdl);
			}
			return console;
		} catch (MalformedURLException e) {
			throw new WebServiceException("Bad service address " + wsdl, e);
		}
	}
}
