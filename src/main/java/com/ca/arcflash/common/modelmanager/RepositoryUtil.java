/*
 * Keeps one repository object for each XML path and reads or rewrites that file through JAXB.
 * Neither method caches the contents: each call loads the file again, so edits by another process
 * show up on the next call. Both public methods are synchronized on the instance, and getInstance
 * hands every caller with the same path string the same instance. Paths are compared as strings,
 * so two spellings of one file get separate instances and separate locks.
 */
package com.ca.arcflash.common.modelmanager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXB;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import com.ca.arcflash.ha.model.ProductionServerRoot;

/**
 * The repository (repository.xml): the nodes this agent protects and their standby VMs. One
 * instance a file.
 */
public class RepositoryUtil {
	/**
	 * computeIfAbsent on a ConcurrentHashMap creates at most one instance for each key, even when
	 * threads race.
	 */
	private static final Map<String, RepositoryUtil> instances = new ConcurrentHashMap<String, RepositoryUtil>();

	private final File file;

	private RepositoryUtil(String xmlPath) {
		this.file = new File(xmlPath);
	}

	public static RepositoryUtil getInstance(String xmlPath) {
		return instances.computeIfAbsent(xmlPath, RepositoryUtil::new);
	}

	/**
	 * The node's entry, or null.
	 */
	public synchronized ProductionServerRoot getProductionServerRoot(String afGuid) {
		// Matches the AFUID ignoring case and returns the first match; a null afGuid matches
		// nothing.
		for (ProductionServerRoot root : load().getProductionServerRoots()) {
			if (root.getProductionServerAFUID().equalsIgnoreCase(afGuid)) {
				return root;
			}
		}
		return null;
	}

	/**
	 * Saves the node's entry in place of the one it had.
	 */
	public synchronized void saveProductionServerRoot(ProductionServerRoot root) {
		Repository repository = load();
		// Removing every entry with the same AFUID before adding keeps one entry per node; the new
		// entry goes to the end of the list.
		repository.getProductionServerRoots()
				.removeIf(old -> old.getProductionServerAFUID().equalsIgnoreCase(root.getProductionServerAFUID()));
		repository.getProductionServerRoots().add(root);
		// The absolute form gives a parent even for a bare file name, so the folder exists before
		// marshal writes.
		file.getAbsoluteFile().getParentFile().mkdirs();
		JAXB.marshal(repository, file);
	}

	private Repository load() {
		// A missing file reads as an empty repository, so the first save creates it.
		return file.isFile() ? JAXB.unmarshal(file, Repository.class) : new Repository();
	}

	@XmlRootElement(name = "Repository")
	public static class Repository {
		private List<ProductionServerRoot> productionServerRoots = new ArrayList<ProductionServerRoot>();

		@XmlElement(name = "ProductionServerRoot")
		public List<ProductionServerRoot> getProductionServerRoots() {
			return productionServerRoots;
		}
		public void setProductionServerRoots(List<ProductionServerRoot> productionServerRoots) {
			this.productionServerRoots = productionServerRoots;
		}
	}
}
