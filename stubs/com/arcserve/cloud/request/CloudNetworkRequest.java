package com.arcserve.cloud.request;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in (cloud provider library): create, attach, detach or delete a network interface.
 */
public class CloudNetworkRequest {
	private String attachmentId;
	private boolean force;
	private String networkInterfaceId;
	private List<String> groups = new ArrayList<String>();
	private List<String> privateIpAddresses = new ArrayList<String>();
	private String subnetId;
	private String instanceId;
	private int deviceIndex;

	public String getAttachmentId() {
		return attachmentId;
	}
	public void setAttachmentId(String attachmentId) {
		this.attachmentId = attachmentId;
	}
	public boolean isForce() {
		return force;
	}
	public void setForce(boolean force) {
		this.force = force;
	}
	public String getNetworkInterfaceId() {
		return networkInterfaceId;
	}
	public void setNetworkInterfaceId(String networkInterfaceId) {
		this.networkInterfaceId = networkInterfaceId;
	}
	public List<String> getGroups() {
		return groups;
	}
	public void setGroups(List<String> groups) {
		this.groups = groups;
	}
	public List<String> getPrivateIpAddresses() {
		return privateIpAddresses;
	}
	public void setPrivateIpAddresses(List<String> privateIpAddresses) {
		this.privateIpAddresses = privateIpAddresses;
	}
	public String getSubnetId() {
		return subnetId;
	}
	public void setSubnetId(String subnetId) {
		this.subnetId = subnetId;
	}
	public String getInstanceId() {
		return instanceId;
	}
	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}
	public int getDeviceIndex() {
		return deviceIndex;
	}
	public void setDeviceIndex(int deviceIndex) {
		this.deviceIndex = deviceIndex;
	}
}
