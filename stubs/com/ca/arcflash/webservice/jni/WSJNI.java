package com.ca.arcflash.webservice.jni;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the native engine's JNI entry points: the catalog of a node is available once a
 * backup of it made its catalog (NativeFacadeImpl records it).
 */
public class WSJNI {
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
