/*
 * Holds the state of an ExtendCopyJob that serializeToDisk writes through CommonUtils with JAXB
 * and resumeSerialization reads back: plan and node identity, RPS policy, data store and host
 * name, and the copy source and target description. It has no logic of its own; each field has a
 * plain getter and setter, and ExtendCopyJob copies every field across in both directions.
 */
package com.ca.arcflash.webservice.scheduler.extend;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * FIELD access makes JAXB bind the fields directly, so each field name becomes an XML element
 * name; renaming a field changes the format and stops older saved files from filling that field.
 * The root element is named BaseExtendJobSerilizeContext, not after this class.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "BaseExtendJobSerilizeContext")
public class ExtendCopyJobSerilizeContext  implements Serializable {
	/**
	 * Static, so JAXB skips it; it matters only for Java serialization through Serializable.
	 */
	protected static final long serialVersionUID = -256271064716007259L;	
	protected String planGlobalGuid = null;
	protected String nodeUUID = null;
	protected String nodeName = null;
	protected String rpsPolicyUUID = null;
	protected String rpsDataStoreUUID = null;
	protected String rpsDataStoreName = null;
	/**
	 * Only the RPS host name is kept; resumeSerialization builds a new RpsHost from it.
	 */
	protected String rpsHostName = null;
	protected String copySourceMachineName;
	protected String copySourcePath;
	/**
	 * An int, so a file without this element restores it as 0 rather than null.
	 */
	protected int copySourceSessionId;
	protected String copyTargetType;
	protected String copyTargetMachineName;
	protected String copyTargetPath;
	public String getPlanGlobalGuid() {
		return planGlobalGuid;
	}
	public void setPlanGlobalGuid(String planGlobalGuid) {
		this.planGlobalGuid = planGlobalGuid;
	}
	public String getNodeUUID() {
		return nodeUUID;
	}
	public void setNodeUUID(String nodeUUID) {
		this.nodeUUID = nodeUUID;
	}
	public String getNodeName() {
		return nodeName;
	}
	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}
	public String getRpsPolicyUUID() {
		return rpsPolicyUUID;
	}
	public void setRpsPolicyUUID(String rpsPolicyUUID) {
		this.rpsPolicyUUID = rpsPolicyUUID;
	}
	public String getRpsDataStoreUUID() {
		return rpsDataStoreUUID;
	}
	public void setRpsDataStoreUUID(String rpsDataStoreUUID) {
		this.rpsDataStoreUUID = rpsDataStoreUUID;
	}
	public String getRpsDataStoreName() {
		return rpsDataStoreName;
	}
	public void setRpsDataStoreName(String rpsDataStoreName) {
		this.rpsDataStoreName = rpsDataStoreName;
	}
	public String getRpsHostName() {
		return rpsHostName;
	}
	public void setRpsHostName(String rpsHostName) {
		this.rpsHostName = rpsHostName;
	}
	public String getCopySourceMachineName() {
		return copySourceMachineName;
	}
	public void setCopySourceMachineName(String copySourceMachineName) {
		this.copySourceMachineName = copySourceMachineName;
	}
	public String getCopySourcePath() {
		return copySourcePath;
	}
	public void setCopySourcePath(String copySourcePath) {
		this.copySourcePath = copySourcePath;
	}
	public int getCopySourceSessionId() {
		return copySourceSessionId;
	}
	public void setCopySourceSessionId(int copySourceSessionId) {
		this.copySourceSessionId = copySourceSessionId;
	}
	public String getCopyTargetType() {
		return copyTargetType;
	}
	public void setCopyTargetType(String copyTargetType) {
		this.copyTargetType = copyTargetType;
	}
	public String getCopyTargetMachineName() {
		return copyTargetMachineName;
	}
	public void setCopyTargetMachineName(String copyTargetMachineName) {
		this.copyTargetMachineName = copyTargetMachineName;
	}
	public String getCopyTargetPath() {
		return copyTargetPath;
	}
	public void setCopyTargetPath(String copyTargetPath) {
		this.copyTargetPath = copyTargetPath;
	}
}
