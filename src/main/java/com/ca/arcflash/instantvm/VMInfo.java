/*
 * Describes the VM a test builds. It pairs a single assured-recovery network object with
 * per-adapter network entries and DNS updater parameters, plus a disk controller type, a domain
 * password and a VM version. Both lists start empty and their getters return the live lists, so
 * callers fill them in place.
 */
package com.ca.arcflash.instantvm;

import java.util.ArrayList;
import java.util.List;

/**
 * The VM an assured recovery test makes: disk controller, network and DNS settings.
 */
public class VMInfo {
	private String diskControllerType;
	private AssuredRecoveryNetworkInfo arNetworkInfo;
	/**
	 * Held apart from arNetworkInfo; nothing here ties the entries in this list to that single
	 * object.
	 */
	private List<NetworkInfo> networkInfo = new ArrayList<NetworkInfo>();
	private String domainPassword;
	/**
	 * Empty by default. After setDnsParameters(null), the getter returns null instead of an empty
	 * list.
	 */
	private List<DNSUpdaterParameter> dnsParameters = new ArrayList<DNSUpdaterParameter>();
	private String vmVersion;

	public String getDiskControllerType() {
		return diskControllerType;
	}
	public void setDiskControllerType(String diskControllerType) {
		this.diskControllerType = diskControllerType;
	}
	public AssuredRecoveryNetworkInfo getArNetworkInfo() {
		return arNetworkInfo;
	}
	public void setArNetworkInfo(AssuredRecoveryNetworkInfo arNetworkInfo) {
		this.arNetworkInfo = arNetworkInfo;
	}
	public List<NetworkInfo> getNetworkInfo() {
		return networkInfo;
	}
	public void setNetworkInfo(List<NetworkInfo> networkInfo) {
		this.networkInfo = networkInfo;
	}
	public String getDomainPassword() {
		return domainPassword;
	}
	public void setDomainPassword(String domainPassword) {
		this.domainPassword = domainPassword;
	}
	public List<DNSUpdaterParameter> getDnsParameters() {
		return dnsParameters;
	}
	public void setDnsParameters(List<DNSUpdaterParameter> dnsParameters) {
		this.dnsParameters = dnsParameters;
	}
	public String getVmVersion() {
		return vmVersion;
	}
	public void setVmVersion(String vmVersion) {
		this.vmVersion = vmVersion;
	}
}
