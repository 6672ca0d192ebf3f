/*
 * Holds a node's cloud standby VM, its replicated sessions and its pending converted volumes, as a
 * plain bean that JAXB reads and writes.
 */
package com.ca.arcflash.ha.model;

import java.util.ArrayList;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The cloud standby VM of a node and its replicated sessions, kept in the bucket as
 * "snapshotinfo"; also the volumes converted but not yet snapshotted.
 */
@XmlRootElement(name = "CloudSnapshotInfo")
public class CloudSnapshotInfo {
	private String vmId;
	private String vmName;
	private String nodeId;
	private String nodeName;
	/**
	 * The TreeSet orders sessions by CloudSnapshotSessionInfo.compareTo, first by VM sid and then
	 * by session name, so last() is the newest. A session with the same sid and name as one
	 * already held is not added, and a sid that is not a number throws on add.
	 */
	private SortedSet<CloudSnapshotSessionInfo> vmSnapshots = new TreeSet<CloudSnapshotSessionInfo>();
	/**
	 * A list keeps insertion order and allows repeats, unlike the sorted session set.
	 */
	private ArrayList<ConvertedVolume> convertedVolumes = new ArrayList<ConvertedVolume>();

	public String getVmId() {
		return vmId;
	}
	public void setVmId(String vmId) {
		this.vmId = vmId;
	}
	public String getVmName() {
		return vmName;
	}
	public void setVmName(String vmName) {
		this.vmName = vmName;
	}
	public String getNodeId() {
		return nodeId;
	}
	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}
	public String getNodeName() {
		return nodeName;
	}
	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}
	public SortedSet<CloudSnapshotSessionInfo> getVmSnapshots() {
		return vmSnapshots;
	}
	public void setVmSnapshots(SortedSet<CloudSnapshotSessionInfo> vmSnapshots) {
		this.vmSnapshots = vmSnapshots;
	}
	public ArrayList<ConvertedVolume> getConvertedVolumes() {
		return convertedVolumes;
	}
	public void setConvertedVolumes(ArrayList<ConvertedVolume> convertedVolumes) {
		this.convertedVolumes = convertedVolumes;
	}
}
