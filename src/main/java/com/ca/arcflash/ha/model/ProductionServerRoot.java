/*
 * Holds one repository entry, which RepositoryUtil looks up and replaces by its AFUID.
 */
package com.ca.arcflash.ha.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A node (production server) of the repository and its standby VM.
 */
public class ProductionServerRoot {
	/**
	 * RepositoryUtil compares this key ignoring case and keeps one entry for each key.
	 */
	private String productionServerAFUID;
	private ReplicaRoot replicaRoot;
	/**
	 * Starts as an empty list, so a new entry has no disk sizes but not null.
	 */
	private List<DiskSize> diskSizes = new ArrayList<DiskSize>();

	public String getProductionServerAFUID() {
		return productionServerAFUID;
	}
	public void setProductionServerAFUID(String productionServerAFUID) {
		this.productionServerAFUID = productionServerAFUID;
	}
	public ReplicaRoot getReplicaRoot() {
		return replicaRoot;
	}
	public void setReplicaRoot(ReplicaRoot replicaRoot) {
		this.replicaRoot = replicaRoot;
	}
	public List<DiskSize> getDiskSizes() {
		return diskSizes;
	}
	public void setDiskSizes(List<DiskSize> diskSizes) {
		this.diskSizes = diskSizes;
	}
}
