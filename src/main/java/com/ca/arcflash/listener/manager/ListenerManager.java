/*
 * Keeps two separate registries behind one shared instance. The first holds listeners per node,
 * keyed by upper-cased node uuid. The second holds node uuids per listener, keyed by listener type
 * and WSDL URL. Each add and remove pair touches only its own map, and every public method is
 * synchronized on the instance, so the inner lists are never changed at the same time.
 */
package com.ca.arcflash.listener.manager;

import java.util.LinkedHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import com.ca.arcflash.webservice.data.listener.FlashListenerInfo;

/**
 * The listeners (for example a recovery point server) that get the events of a node, by node
 * uuid.
 */
public class ListenerManager {
	private static final Logger logger = Logger.getLogger(ListenerManager.class);
	private static final ListenerManager instance = new ListenerManager();

	/**
	 * The key is upper-cased on add and remove, so node uuids that differ only in case share one
	 * list; a null uuid fails at toUpperCase.
	 */
	private final Map<String, List<FlashListenerInfo>> listeners = new ConcurrentHashMap<String, List<FlashListenerInfo>>();

	public static ListenerManager getInstance() {
		return instance;
	}

	/**
	 * Adds the listener to the node, in place of one with the same uuid.
	 */
	public synchronized void addFlashListenerInstUUID(FlashListenerInfo listener, String uuid) {
		List<FlashListenerInfo> list = listeners.computeIfAbsent(uuid.toUpperCase(), k -> new ArrayList<FlashListenerInfo>());
		// A listener whose uuid is null matches nothing here, so adding it again appends another
		// copy.
		list.removeIf(l -> l.getUuid() != null && l.getUuid().equalsIgnoreCase(listener.getUuid()));
		list.add(listener);
		logger.info("Listener " + listener.getWsdlURL() + " added to " + uuid);
	}

	public synchronized void removeFlashListenerInstUUID(FlashListenerInfo listener, String uuid) {
		List<FlashListenerInfo> list = listeners.get(uuid.toUpperCase());
		if (list != null) {
			list.removeIf(l -> l.getUuid() != null && l.getUuid().equalsIgnoreCase(listener.getUuid()));
			logger.info("Listener " + listener.getWsdlURL() + " removed from " + uuid);
		}
	}

	/**
	 * A LinkedHashMap keeps listeners in the order they were first added; node uuids in it are
	 * compared case-sensitively.
	 */
	private final Map<String, List<String>> nodesByListener = new LinkedHashMap<String, List<String>>();

	/**
	 * For a listener whose getType() gives 2 and whose URL is U, the key is 2 U.
	 */
	private static String key(FlashListenerInfo listener) {
		return listener.getType() + " " + listener.getWsdlURL();
	}

	public synchronized void addFlashListenerInstUUIDList(FlashListenerInfo listener, List<String> uuids) {
		List<String> nodes = nodesByListener.computeIfAbsent(key(listener), k -> new ArrayList<String>());
		for (String uuid : uuids) {
			if (!nodes.contains(uuid)) {
				nodes.add(uuid);
			}
		}
		logger.info("Listener " + key(listener) + " listens to " + nodes);
	}

	public synchronized void removeFlashListenerInstUUIDList(FlashListenerInfo listener, List<String> uuids) {
		List<String> nodes = nodesByListener.get(key(listener));
		if (nodes != null) {
			// An entry whose node list becomes empty stays in the map.
			nodes.removeAll(uuids);
		}
	}
}
