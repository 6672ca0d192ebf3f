package com.arcserve.cloud.model.compute;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in (cloud provider library): an instance and what is attached to it.
 */
public class CloudInstance {
	private String instanceId;
	private String architecture;
	private String platform;
	private String imageId;
	private String availabilityZone;
	private String instanceName;
	private String instanceType;
	private String instanceDesc;
	private String publicIp;
	private CloudInstanceState state;
	private List<String> securityGroups = new ArrayList<String>();
	private List<CloudNetworkInterface> networkInterfaces = new ArrayList<CloudNetworkInterface>();
	private List<CloudBlockDeviceMapping> blockMapping = new ArrayList<CloudBlockDeviceMapping>();

	public String getInstanceId() {
		return instanceId;
	}
	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}
	public String getArchitecture() {
		return architecture;
	}
	public void setArchitecture(String architecture) {
		this.architecture = architecture;
	}
	public String getPlatform() {
		return platform;
	}
	public void setPlatform(String platform) {
		this.platform = platform;
	}
	public String getImageId() {
		return imageId;
	}
	public void setImageId(String imageId) {
		this.imageId = imageId;
	}
	public String getAvailabilityZone() {
		return availabilityZone;
	}
	public void setAvailabilityZone(String availabilityZone) {
		this.availabilityZone = availabilityZone;
	}
	public String getInstanceName() {
		return instanceName;
	}
	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}
	public String getInstanceType() {
		return instanceType;
	}
	public void setInstanceType(String instanceType) {
		this.instanceType = instanceType;
	}
	public String getInstanceDesc() {
		return instanceDesc;
	}
	public void setInstanceDesc(String instanceDesc) {
		this.instanceDesc = instanceDesc;
	}
	public String getPublicIp() {
		return publicIp;
	}
	public void setPublicIp(String publicIp) {
		this.publicIp = publicIp;
	}
	public CloudInstanceState getState() {
		return state;
	}
	public void setState(CloudInstanceState state) {
		this.state = state;
	}
	public List<String> getSecurityGroups() {
		return securityGroups;
	}
	public void setSecurityGroups(List<String> securityGroups) {
		this.securityGroups = securityGroups;
	}
	public List<CloudNetworkInterface> getNetworkInterfaces() {
		return networkInterfaces;
	}
	public void setNetworkInterfaces(List<CloudNetworkInterface> networkInterfaces) {
		this.networkInterfaces = networkInterfaces;
	}
	public List<CloudBlockDeviceMapping> getBlockMapping() {
		return blockMapping;
	}
	public void setBlockMapping(List<CloudBlockDeviceMapping> blockMapping) {
		this.blockMapping = blockMapping;
	}
}
