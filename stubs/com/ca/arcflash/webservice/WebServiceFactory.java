package com.ca.arcflash.webservice;

import java.net.ConnectException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.ws.WebServiceException;

/**
 * Stand-in for the web-service client factory that connects to other agents. Instead of SOAP
 * over the network, an agent is an AgentPeer in an in-process table under its host and port,
 * filled by a test or by the program that starts the service; a host with no agent there fails
 * as a lost connection does.
 */
public class WebServiceFactory {
	private static final Map<String, AgentPeer> peers = new ConcurrentHashMap<String, AgentPeer>();

	public static void addPeer(String host, int port, AgentPeer peer) {
		peers.put(host.toLowerCase() + ":" + port, peer);
	}

	public static void removePeer(String host, int port) {
		peers.remove(host.toLowerCase() + ":" + port);
	}

	/**
	 * Whether an agent is held under the host, on any port.
	 */
	public static boolean isPeer(String host) {
		for (String key : peers.keySet()) {
			if (key.startsWith(host.toLowerCase() + ":")) {
				return true;
			}
		}
		return false;
	}

	public static WebServiceClientProxy getAssuredRecoveryService(String protocol, String host, int port,
			String serviceName, int connectTimeout, int requestTimeout) {
		return connect(protocol, host, port);
	}

	public static WebServiceClientProxy getFlassService(String protocol, String host, int port, String serviceName,
			int connectTimeout, int requestTimeout) {
		return connect(protocol, host, port);
	}

	private static WebServiceClientProxy connect(String protocol, String host, int port) {
		AgentPeer peer = host == null ? null : peers.get(host.toLowerCase() + ":" + port);
		if (peer == null) {
			throw new WebServiceException("Could not connect to " + protocol + "://" + host + ":" + port,
					new ConnectException("Connection refused"));
		}
		return new WebServiceClientProxy(peer);
	}
}
