/*
 * Carries the file list and snapshot URL for the VMware part of a replication as a bean that
 * binding reads through its getters.
 */
package com.ca.arcflash.webservice.jni;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;

/**
 * VMware parameters, nested as ESXProxyParams inside HyperVRepParameterModel.
 */
public class VMwareRepParameterModel {
	private List<FileItemModel> files;
	private String snapshotUrl;

	/**
	 * Items go inside a D2DFileList wrapper as D2DFile elements, each bound as FileItemModel; the
	 * setter stores the caller's list as it is.
	 */
	@XmlElementWrapper(name="D2DFileList")
	@XmlElements(@XmlElement(name="D2DFile", type=FileItemModel.class))
	public List<FileItemModel> getFiles() {
		return files;
	}
	public void setFiles(List<FileItemModel> files) {
		this.files = files;
	}
	public String getSnapshotUrl() {
		return snapshotUrl;
	}
	public void setSnapshotUrl(String snapshotUrl) {
		this.snapshotUrl = snapshotUrl;
	}
}
