package com.ca.arcflash.webservice.service.rps;

import com.ca.arcflash.rps.webservice.data.host.RpsHost;

import java.net.ConnectException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.ws.WebServiceException;

import com.ca.arcflash.rps.webservice.endpoint.IRPSService4D2D;
import com.ca.arcflash.webservice.service.ServiceException;

/**
 * Stand-in for the web-service client factory of recovery point servers. A server is a
 * RecoveryPointServer in an in-process table under its host and port, filled by a test or by the
 * program that starts the service; a host with no server there fails as a lost connection does.
 */
public class RPSServiceProxyManager {
	private static final Map<String, RecoveryPointServer> servers = new ConcurrentHashMap<String, RecoveryPointServer>();

	public static void addServer(String host, int port, RecoveryPointServer server) {
		servers.put(host.toLowerCase() + ":" + port, server);
	}

	public static void removeServer(String host, int port) {
		servers.remove(host.toLowerCase() + ":" + port);
	}

	/**
	 * A client of the server logged in with the user and password.
	 */
	public static IRPSService4D2D getRPSServiceClient(String host, String userName, String password, int port,
			String protocol, String unused) throws ServiceException {
		RecoveryPointServer server = host == null ? null : servers.get(host.toLowerCase() + ":" + port);
		if (server == null) {
			throw new WebServiceException("Could not connect to " + makeRPSServiceURL(host, protocol, port, ""),
					new ConnectException("Connection refused"));
		}
		server.checkUser(userName, password);
		return server;
	}

	public static String makeRPSServiceURL(String host, String protocol, int port, String path) {
		return protocol + "://" + host + ":" + port + path;
	}

	/**
	 * A client of the server of the host, logged in with its user and password.
	 */
	public static IRPSService4D2D getServiceByHost(RpsHost host) throws ServiceException {
		return getRPSServiceClient(host.getRhostname(), host.getUsername(), host.getPassword(), host.getPort(),
				host.isHttpProtocol() ? "http" : "https", host.getUuid());
	}
}
