/*
 * Forms the root XML element of a node's replication settings: the node ids, the target platform,
 * backup flags, the count of standby snapshots, the replicate time and the destinations. JAXB maps
 * it through its getter and setter pairs, so each pair names an element in the saved XML.
 */
package com.ca.arcflash.jobscript.replication;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

import com.ca.arcflash.jobscript.failover.VirtualizationType;

/**
 * How a node's backup sessions are replicated to its standby VM: the destination, how many
 * recovery points the VM keeps, and when the last replicated backup was taken.
 */
@XmlRootElement(name = "ReplicationJobScript")
public class ReplicationJobScript {
	/**
	 * Because these names start with two capitals, the JavaBeans rules keep the property names
	 * AFGuid and VSphereBackup exactly as written.
	 */
	private String AFGuid;
	private String agentNodeName;
	/**
	 * JAXB writes an enum by its constant name, so renaming a VirtualizationType constant stops
	 * XML that holds the old name from reading back.
	 */
	private VirtualizationType virtualType;
	private boolean backupToRPS;
	private boolean VSphereBackup;
	private boolean manualConversion;
	private int standbySnapshots;
	private long replicateTime;
	private List<ReplicationDestination> replicationDestination = new ArrayList<ReplicationDestination>();

	public String getAFGuid() {
		return AFGuid;
	}
	public void setAFGuid(String AFGuid) {
		this.AFGuid = AFGuid;
	}
	public String getAgentNodeName() {
		return agentNodeName;
	}
	public void setAgentNodeName(String agentNodeName) {
		this.agentNodeName = agentNodeName;
	}
	public VirtualizationType getVirtualType() {
		return virtualType;
	}
	public void setVirtualType(VirtualizationType virtualType) {
		this.virtualType = virtualType;
	}
	/**
	 * Uses a get prefix on a boolean, which JavaBeans also accepts, so backupToRPS still forms one
	 * property with its setter.
	 */
	public boolean getBackupToRPS() {
		return backupToRPS;
	}
	public void setBackupToRPS(boolean backupToRPS) {
		this.backupToRPS = backupToRPS;
	}
	public boolean isVSphereBackup() {
		return VSphereBackup;
	}
	public void setVSphereBackup(boolean VSphereBackup) {
		this.VSphereBackup = VSphereBackup;
	}
	/**
	 * True for a standby VM the node converts to by itself, with no monitor (no HA support).
	 */
	public boolean isManualConversion() {
		return manualConversion;
	}
	public void setManualConversion(boolean manualConversion) {
		this.manualConversion = manualConversion;
	}
	public int getStandbySnapshots() {
		return standbySnapshots;
	}
	public void setStandbySnapshots(int standbySnapshots) {
		this.standbySnapshots = standbySnapshots;
	}
	public long getReplicateTime() {
		return replicateTime;
	}
	public void setReplicateTime(long replicateTime) {
		this.replicateTime = replicateTime;
	}
	/**
	 * The element name follows each entry's runtime class: an AmazonEC2Storage is written as an
	 * AmazonEC2Storage element and read back as that subclass, and a plain ReplicationDestination
	 * goes through a ReplicationDestination element.
	 */
	@XmlElements({ @XmlElement(name = "AmazonEC2Storage", type = AmazonEC2Storage.class),
			@XmlElement(name = "ReplicationDestination", type = ReplicationDestination.class) })
	public List<ReplicationDestination> getReplicationDestination() {
		return replicationDestination;
	}
	public void setReplicationDestination(List<ReplicationDestination> replicationDestination) {
		this.replicationDestination = replicationDestination;
	}
}
