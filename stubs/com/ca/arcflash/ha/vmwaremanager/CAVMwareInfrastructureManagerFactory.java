package com.ca.arcflash.ha.vmwaremanager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.ca.arcflash.ha.vmwaremanagerIntf.CAVirtualInfrastructureManager;

/**
 * Stand-in for the VMware client factory: each vCenter or ESX server is an in-memory inventory
 * tree under its host name, with the user and password it accepts, filled by a test or by the
 * program that starts the service. An unknown host or wrong credentials fail to connect.
 */
public class CAVMwareInfrastructureManagerFactory {
	private static final Map<String, String[]> credentials = new ConcurrentHashMap<String, String[]>();
	private static final Map<String, VMwareInfrastructureEntityInfo> inventories = new ConcurrentHashMap<String, VMwareInfrastructureEntityInfo>();

	public static void addServer(String host, String user, String password, VMwareInfrastructureEntityInfo root) {
		credentials.put(host.toLowerCase(), new String[] { user, password });
		inventories.put(host.toLowerCase(), root);
	}

	public static void removeServer(String host) {
		credentials.remove(host.toLowerCase());
		inventories.remove(host.toLowerCase());
	}

	public static CAVirtualInfrastructureManager getCAVMwareVirtualInfrastructureManager(String host, String user,
			String password, String protocol, boolean ignoreCertificate, int port) throws Exception {
		String[] accepted = host == null ? null : credentials.get(host.toLowerCase());
		if (accepted == null) {
			throw new Exception("Cannot connect to " + protocol + "://" + host + ":" + port);
		}
		if (!accepted[0].equals(user) || !accepted[1].equals(password)) {
			throw new Exception("Login to " + host + " failed for user " + user);
		}
		return new CAVMwareVirtualInfrastructureManager(inventories.get(host.toLowerCase()));
	}

	public static CAVirtualInfrastructureManager getCAVMwareVirtualInfrastructureManager(String host, String user,
			String password, String protocol, boolean ignoreCertificate, long port) throws Exception {
		return getCAVMwareVirtualInfrastructureManager(host, user, password, protocol, ignoreCertificate, (int) port);
	}
}
