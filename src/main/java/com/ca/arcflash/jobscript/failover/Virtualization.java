package com.ca.arcflash.jobscript.failover;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * Where a node fails over to: the hypervisor settings and the network adapters of the standby VM.
 */
@XmlSeeAlso(AmazonEC2.class)
public class Virtualization {
	/**
	 * Starts empty, not null, so callers can add adapters at once; setNetworkAdapters replaces the
	 * list object itself.
	 */
	private List<NetworkAdapter> networkAdapters = new ArrayList<NetworkAdapter>();

	/**
	 * The element name picks the class: "ec2NetworkAdapter" reads an AmazonEC2NetworkAdapter,
	 * "networkAdapter" a plain NetworkAdapter.
	 */
	@XmlElements({ @XmlElement(name = "ec2NetworkAdapter", type = AmazonEC2NetworkAdapter.class),
			@XmlElement(name = "networkAdapter", type = NetworkAdapter.class) })
	public List<NetworkAdapter> getNetworkAdapters() {
		return networkAdapters;
	}
	public void setNetworkAdapters(List<NetworkAdapter> networkAdapters) {
		this.networkAdapters = networkAdapters;
	}
}
