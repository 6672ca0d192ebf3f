/*
 * JAXB root describing how a node fails over. It carries the node's GUID, the production server
 * name, the virtualization type, whether to power on with IP settings, the IP settings themselves
 * and a list of failover targets. The target list is polymorphic: each entry is written under an
 * element named for its class, so an AmazonEC2 target keeps its extra fields when the document is
 * read back.
 */
package com.ca.arcflash.jobscript.failover;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * How a node fails over to its standby VM: where the VM runs (the failover mechanism) and the IP
 * settings it is powered on with.
 */
@XmlRootElement(name = "FailoverJobScript")
public class FailoverJobScript {
	private String AFGuid;
	private String productionServerName;
	private VirtualizationType virtualType;
	/**
	 * Stored independently of ipSettings. The flag can be true while the list is empty, or false
	 * while the list holds entries.
	 */
	private boolean powerOnWithIPSettings;
	/**
	 * Both lists start empty and their getters return the live lists, so callers add entries in
	 * place.
	 */
	private List<IPSetting> ipSettings = new ArrayList<IPSetting>();
	private List<Virtualization> failoverMechanism = new ArrayList<Virtualization>();

	public String getAFGuid() {
		return AFGuid;
	}
	public void setAFGuid(String AFGuid) {
		this.AFGuid = AFGuid;
	}
	public String getProductionServerName() {
		return productionServerName;
	}
	public void setProductionServerName(String productionServerName) {
		this.productionServerName = productionServerName;
	}
	public VirtualizationType getVirtualType() {
		return virtualType;
	}
	public void setVirtualType(VirtualizationType virtualType) {
		this.virtualType = virtualType;
	}
	public boolean isPowerOnWithIPSettings() {
		return powerOnWithIPSettings;
	}
	public void setPowerOnWithIPSettings(boolean powerOnWithIPSettings) {
		this.powerOnWithIPSettings = powerOnWithIPSettings;
	}
	public List<IPSetting> getIpSettings() {
		return ipSettings;
	}
	public void setIpSettings(List<IPSetting> ipSettings) {
		this.ipSettings = ipSettings;
	}
	/**
	 * When marshalling, the runtime class picks the element: an AmazonEC2 is written as AmazonEC2
	 * and a plain Virtualization as Virtualization. When reading, the element name picks the class
	 * to create. Any further subclass needs its own entry here to keep its type through a round
	 * trip.
	 */
	@XmlElements({ @XmlElement(name = "AmazonEC2", type = AmazonEC2.class),
			@XmlElement(name = "Virtualization", type = Virtualization.class) })
	public List<Virtualization> getFailoverMechanism() {
		return failoverMechanism;
	}
	public void setFailoverMechanism(List<Virtualization> failoverMechanism) {
		this.failoverMechanism = failoverMechanism;
	}
}
