package com.ca.arcflash.listener.manager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import com.ca.arcflash.webservice.data.listener.FlashListenerInfo;

/**
 * The listeners of this agent's events and the nodes each listens to.
 */
public class ListenerManager {
	private static final Logger logger = Logger.getLogger(ListenerManager.class);
	private static final ListenerManager instance = new ListenerManager();

	private final Map<String, List<String>> nodesByListener = new LinkedHashMap<String, List<String>>();

	public static ListenerManager getInstance() {
		return instance;
	}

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
			nodes.removeAll(uuids);
		}
	}

}
