/*
 * Holds the cloud-side settings of a replication job for JAXB, which marshals them under
 * CloudParams when a HyperVRepParameterModel carries one. The settings are the platform type,
 * instance ID, file list, monitor internal IPs and server port. There is no logic beyond getters
 * and setters.
 */
package com.ca.arcflash.webservice.jni;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;

public class CloudRepParameterModel {
	
    /**
     * Defaults to 0 when never set; the accessors drop the ul prefix, so the property is
     * cloudPlatformType.
     */
    private long ulCloudPlatformType = 0;
	
	private String cloudInstanceID;
	
    private List<FileItemModel> files;
	
	private List<String> monitorInternalIPs;
	
	private String HATranCloudServerPort;


	public long getCloudPlatformType() {
		return ulCloudPlatformType;
	}

	public void setCloudPlatformType(long cloudPlatformType) {
		this.ulCloudPlatformType = cloudPlatformType;
	}

	/**
	 * The list marshals as one D2DFileList element holding a D2DFile element for each entry.
	 */
	@XmlElements(@XmlElement(name="D2DFile", type=FileItemModel.class))
	@XmlElementWrapper(name="D2DFileList")
	public List<FileItemModel> getFiles() {
		return files;
	}

	public void setFiles(List<FileItemModel> files) {
		this.files = files;
	}

	public List<String> getMonitorInternalIPs() {
	    return monitorInternalIPs;
	}

	public void setMonitorInternalIPs(List<String> monitorInternalIPs) {
	    this.monitorInternalIPs = monitorInternalIPs;
	}

	public String getHATranCloudServerPort() {
	    return HATranCloudServerPort;
	}

	public void setHATranCloudServerPort(String hATranCloudServerPort) {
	    HATranCloudServerPort = hATranCloudServerPort;
	}

	public String getCloudInstanceID() {
		return cloudInstanceID;
	}
	
	public void setCloudInstanceID(String cloudInstanceID) {
		this.cloudInstanceID = cloudInstanceID;
	}
}
