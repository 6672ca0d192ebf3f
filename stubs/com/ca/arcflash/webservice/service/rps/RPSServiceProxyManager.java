package com.ca.arcflash.webservice.service.rps;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.ws.WebServiceException;

import com.ca.arcflash.rps.webservice.data.host.RpsHost;
import com.ca.arcflash.rps.webservice.endpoint.IRPSService4D2D;

/**
 * Stand-in for the factory of recovery point server clients: a server is found by its host name
 * in an in-process table that a run or a test fills; an unknown host fails as a lost connection
 * does.
 */
public class RPSServiceProxyManager {
	private static final Map<String, IRPSService4D2D> servers = new ConcurrentHashMap<String, IRPSService4D2D>();

	/**
	 * Puts the server at the host name; null removes it.
	 */
	public static void register(String hostName, IRPSService4D2D server) {
		if (server == null) {
			servers.remove(hostName.toLowerCase());
		} else {
			servers.put(hostName.toLowerCase(), server);
		}
	}

	public static IRPSService4D2D getRPSServiceClient(String hostName, String userName, String password, int port,
			String protocol, String uuid) {
		IRPSService4D2D server = hostName == null ? null : servers.get(hostName.toLowerCase());
		if (server == null) {
			throw new WebServiceException("Cannot connect to " + makeRPSServiceURL(hostName, protocol, port, ""));
		}
		return server;
	}

	public static IRPSService4D2D getServiceByHost(RpsHost host) {
		return getRPSServiceClient(host.getRhostname(), host.getUsername(), host.getPassword(), host.getPort(),
				host.isHttpProtocol() ? "http" : "https", host.getUuid());
	}

	/**
	 * protocol//host:port/path, the protocol ending with a colon or not.
	 */
	public static String makeRPSServiceURL(String hostName, String protocol, int port, String path) {
		String scheme = protocol.endsWith(":") ? protocol : protocol + ":";
		return scheme.toLowerCase() + "//" + hostName + ":" + port + path;
	}
}
