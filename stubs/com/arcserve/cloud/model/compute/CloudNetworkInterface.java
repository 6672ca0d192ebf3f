package com.arcserve.cloud.model.compute;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in (cloud provider library): a network interface; networkId is its id.
 */
public class CloudNetworkInterface {
	private String networkId;
	private String subnetId;
	private String instanceId;
	private String attachmentId;
	private int deviceIndex;
	private boolean assignPublicIp;
	private List<String> groups = new ArrayList<String>();
	private List<String> privateIpAddresses = new ArrayList<String>();

	public String getNetworkId() {
		return networkId;
	}
	public void setNetworkId(String networkId) {
		this.networkId = networkId;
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
	public String getAttachmentId() {
		return attachmentId;
	}
	public void setAttachmentId(String attachmentId) {
		this.attachmentId = attachmentId;
	}
	public int getDeviceIndex() {
		return deviceIndex;
	}
	public void setDeviceIndex(int deviceIndex) {
		this.deviceIndex = deviceIndex;
	}
	public boolean isAssignPublicIp() {
		return assignPublicIp;
	}
	public void setAssignPublicIp(boolean assignPublicIp) {
		this.assignPublicIp = assignPublicIp;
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
}
