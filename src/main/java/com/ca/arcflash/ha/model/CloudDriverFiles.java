/*
 * Holds the list JAXB reads from and writes to the driver cache file; each entry is one
 * CloudDriverFileInfo.
 */
package com.ca.arcflash.ha.model;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The driver packages of the cloud driver cache (cloud_driver_files.xml).
 */
@XmlRootElement(name = "CloudDriverFiles")
public class CloudDriverFiles {
	/**
	 * Starts empty rather than null, so callers can add entries at once.
	 */
	private List<CloudDriverFileInfo> driverFiles = new ArrayList<CloudDriverFileInfo>();

	public List<CloudDriverFileInfo> getDriverFiles() {
		return driverFiles;
	}
	public void setDriverFiles(List<CloudDriverFileInfo> driverFiles) {
		this.driverFiles = driverFiles;
	}
}
