package com.ca.arcflash.webservice.data.ar;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.xml.bind.DataBindingException;
import javax.xml.bind.JAXB;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.log4j.Logger;

/**
 * The assured recovery proxies a node tells when a backup of it is done, one per node and task,
 * kept in the XML file it is loaded from.
 */
@XmlRootElement
public class ArProxyConfiguration {
	private static final Logger logger = Logger.getLogger(ArProxyConfiguration.class);

	private String xmlPath;
	private List<ArProxyEntry> arProxyEntries = new ArrayList<ArProxyEntry>();

	/**
	 * The proxies kept in the file; none when there is no such file or it cannot be read.
	 */
	public static ArProxyConfiguration load(String xmlPath) {
		ArProxyConfiguration configuration = null;
		File file = new File(xmlPath);
		// A missing path or a directory yields an empty configuration rather than an error.
		if (file.isFile()) {
			try {
				configuration = JAXB.unmarshal(file, ArProxyConfiguration.class);
			} catch (DataBindingException e) {
				logger.error("Fail to read the AR proxy configuration " + xmlPath, e);
			}
		}
		if (configuration == null) {
			configuration = new ArProxyConfiguration();
		}
		// Set after unmarshalling: with no public accessor, JAXB neither reads nor writes xmlPath.
		configuration.xmlPath = xmlPath;
		return configuration;
	}

	/**
	 * The proxies of the node by task uuid; null when the node has none.
	 */
	public synchronized Hashtable<String, ArProxyInfo> getArProxies(String d2dNodeUUID) {
		Hashtable<String, ArProxyInfo> proxies = new Hashtable<String, ArProxyInfo>();
		for (ArProxyEntry entry : arProxyEntries) {
			// Case is ignored; an entry with a null node UUID throws NullPointerException.
			if (entry.getD2dNodeUUID().equalsIgnoreCase(d2dNodeUUID)) {
				proxies.put(entry.getTaskUUID(), entry.getArProxy());
			}
		}
		return proxies.isEmpty() ? null : proxies;
	}

	/**
	 * Puts the proxy of the node's task in place of the one it had, or removes it, and saves the
	 * file.
	 */
	public synchronized void updateArProxy(String d2dNodeUUID, String taskUUID, ArProxyInfo arProxy,
			boolean addOrRemove) {
		// Walks backwards so removing at i skips nothing; every duplicate of the node and task
		// goes.
		for (int i = arProxyEntries.size() - 1; i >= 0; i--) {
			ArProxyEntry entry = arProxyEntries.get(i);
			if (entry.getD2dNodeUUID().equalsIgnoreCase(d2dNodeUUID) && entry.getTaskUUID().equalsIgnoreCase(taskUUID)) {
				arProxyEntries.remove(i);
			}
		}
		if (addOrRemove) {
			ArProxyEntry entry = new ArProxyEntry();
			entry.setD2dNodeUUID(d2dNodeUUID);
			entry.setTaskUUID(taskUUID);
			entry.setArProxy(arProxy);
			arProxyEntries.add(entry);
		}
		File file = new File(xmlPath);
		// A bare file name has no parent; otherwise the folder is made so the file can be created.
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		// Saved under the lock; a DataBindingException here leaves the list already changed.
		JAXB.marshal(this, file);
		// Reads arProxy's name, so arProxy must not be null even when removing.
		logger.info((addOrRemove ? "Added" : "Removed") + " AR proxy " + arProxy.getNodeName() + " of node "
				+ d2dNodeUUID + ", task " + taskUUID);
	}

	public List<ArProxyEntry> getArProxyEntries() {
		return arProxyEntries;
	}
	public void setArProxyEntries(List<ArProxyEntry> arProxyEntries) {
		this.arProxyEntries = arProxyEntries;
	}

	/**
	 * The proxy of one task of a node.
	 */
	public static class ArProxyEntry {
		private String d2dNodeUUID;
		private String taskUUID;
		private ArProxyInfo arProxy;

		public String getD2dNodeUUID() {
			return d2dNodeUUID;
		}
		public void setD2dNodeUUID(String d2dNodeUUID) {
			this.d2dNodeUUID = d2dNodeUUID;
		}
		public String getTaskUUID() {
			return taskUUID;
		}
		public void setTaskUUID(String taskUUID) {
			this.taskUUID = taskUUID;
		}
		public ArProxyInfo getArProxy() {
			return arProxy;
		}
		public void setArProxy(ArProxyInfo arProxy) {
			this.arProxy = arProxy;
		}
	}
}
