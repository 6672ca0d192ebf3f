package com.ca.arcflash.webservice.jni;

import java.util.Set;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.ca.arcflash.webservice.jni.model.JRWLong;
import com.ca.arcflash.webservice.service.ServiceException;
import com.ca.ha.webservice.jni.HyperVException;

/**
 * Stand-in for the native helper library: session folders at a destination (an agent's
 * administrative share resolved as the engine stand-in resolves it), registry reads (no
 * value is set here, so they leave the default), and the Hyper-V servers of the native engine
 * stand-in, with the OS versions a test sets.
 */
public class WSJNI {
	private static final Map<String, String> hypervOsVersions = new ConcurrentHashMap<String, String>();

	public static void setHyperVServerOsVersion(String server, String version) {
		hypervOsVersions.put(server.toLowerCase(), version);
	}

	/**
	 * The folder of the session of the number at the destination; null when there is none.
	 */
	public static String getSessPathByNo(String destination, int sessionNo) {
		File session = new File(NativeFacadeImpl.localPath(destination), String.format("S%010d", sessionNo));
		return session.isDirectory() ? session.getPath() : null;
	}

	/**
	 * Reads a registry value: none is set, so out keeps its value and 2 (not found) is answered.
	 */
	public static int GetRegIntValue(String valueName, String subKey, String regRoot, JRWLong out) {
		return 2;
	}

	/**
	 * Lists the VMs of the Hyper-V server into out: 0 done, 1 wrong credentials, 2 no Hyper-V
	 * there.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static int GetHypervInfoList(String host, String user, String password, ArrayList out) {
		if (NativeFacadeImpl.getHyperVVMs(host) == null) {
			return 2;
		}
		NativeFacadeImpl facade = new NativeFacadeImpl();
		try {
			long handle = facade.OpenHypervHandle(host, user, password);
			out.addAll(facade.GetHyperVVmList(handle).values());
			facade.CloseHypervHandle(handle);
			return 0;
		} catch (ServiceException e) {
			return 1;
		}
	}

	public static String getHyperVServerOsVersion(long handle) throws HyperVException {
		try {
			String version = hypervOsVersions.get(NativeFacadeImpl.getHyperVServerOfHandle(handle));
			if (version == null) {
				throw new HyperVException("Unknown OS version of the Hyper-V server");
			}
			return version;
		} catch (ServiceException e) {
			throw new HyperVException(e.getMessage());
		}
	}

	private static final Set<String> catalogs = ConcurrentHashMap.newKeySet();

	static void catalogAvailable(String nodeUUID) {
		catalogs.add(nodeUUID);
	}

	/**
	 * 1 when the catalog of the node is available, else 0; the type and the path are not used.
	 */
	public static long AFIsCatalogAvailable(long type, String nodeUUID, String path) {
		return catalogs.contains(nodeUUID) ? 1 : 0;
	}
}
