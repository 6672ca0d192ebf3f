package com.ca.arcserve.linuximaging.webservice.client;

import java.net.ConnectException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.ws.WebServiceException;

/**
 * Stand-in for the client factory of Linux backup servers. A server is a LinuxBackupServer in an
 * in-process table under its host and port, filled by a test or by the program that starts the
 * service; a host with no server there fails as a lost connection does.
 */
public class BaseWebServiceFactory implements IWebServiceFactory {
	private static final Map<String, LinuxBackupServer> servers = new ConcurrentHashMap<String, LinuxBackupServer>();

	public static void addServer(String host, int port, LinuxBackupServer server) {
		servers.put(host.toLowerCase() + ":" + port, server);
	}

	public static void removeServer(String host, int port) {
		servers.remove(host.toLowerCase() + ":" + port);
	}

	public BaseWebServiceClientProxy getLinuxImagingWebServiceWithLocalWSDL(String protocol, String host, int port) {
		LinuxBackupServer server = host == null ? null : servers.get(host.toLowerCase() + ":" + port);
		if (server == null) {
			throw new WebServiceException("Could not connect to " + protocol + "://" + host + ":" + port,
					new ConnectException("Connection refused"));
		}
		return new BaseWebServiceClientProxy(server);
	}
}
