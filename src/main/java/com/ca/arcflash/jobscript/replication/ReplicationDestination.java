/*
 * Describes one standby VM target by uuid, name and a list of disk destinations; AmazonEC2Storage
 * extends it, and @XmlSeeAlso makes that subclass known to JAXB whenever this type is bound.
 */
package com.ca.arcflash.jobscript.replication;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * Where a node's sessions are replicated to: the standby VM and the sizes of its disks.
 */
@XmlSeeAlso(AmazonEC2Storage.class)
public class ReplicationDestination {
	private String vmUUID;
	private String vmName;
	/**
	 * Starts as an empty list, so callers can add without a null check, but the setter may replace
	 * it with null.
	 */
	private List<DiskDestination> diskDestinations = new ArrayList<DiskDestination>();

	public String getVmUUID() {
		return vmUUID;
	}
	public void setVmUUID(String vmUUID) {
		this.vmUUID = vmUUID;
	}
	public String getVmName() {
		return vmName;
	}
	public void setVmName(String vmName) {
		this.vmName = vmName;
	}
	public List<DiskDestination> getDiskDestinations() {
		return diskDestinations;
	}
	public void setDiskDestinations(List<DiskDestination> diskDestinations) {
		this.diskDestinations = diskDestinations;
	}
}
