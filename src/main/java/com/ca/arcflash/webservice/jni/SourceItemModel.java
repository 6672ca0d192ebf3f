/*
 * Holds the share user name, password and file list of one replication source as a bean bound
 * through its getters and setters; getFiles carries the binding annotations, so the list is
 * written inside a FileList wrapper element with one File element for each FileItemModel.
 */
package com.ca.arcflash.webservice.jni;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;

/**
 * A replication source, bound as a SourceItem element of HyperVRepParameterModel: the share
 * credentials and the files read from it.
 */
public class SourceItemModel {
	private String pwszSFUsername;
	private String pwszSFPassword;
	private ArrayList<FileItemModel> files;

	public String getPwszSFUsername() {
		return pwszSFUsername;
	}
	public void setPwszSFUsername(String pwszSFUsername) {
		this.pwszSFUsername = pwszSFUsername;
	}
	public String getPwszSFPassword() {
		return pwszSFPassword;
	}
	public void setPwszSFPassword(String pwszSFPassword) {
		this.pwszSFPassword = pwszSFPassword;
	}
	/**
	 * A null list writes no FileList element, while an empty list writes an empty wrapper.
	 */
	@XmlElementWrapper(name="FileList")
	@XmlElements(@XmlElement(name="File", type=FileItemModel.class))
	public ArrayList<FileItemModel> getFiles() {
		return files;
	}
	public void setFiles(ArrayList<FileItemModel> files) {
		this.files = files;
	}
}
