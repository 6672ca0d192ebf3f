/*
 * Holds the details one extended job run needs: plan and node identifiers, node and job names,
 * scheduled time, backup type, retention flag, and catalog and manual switches. The class is
 * Serializable and a JAXB root element, so the same object can be kept as Java bytes or as XML.
 * The accessors only read and write the fields; unset strings stay null and unset numbers stay 0.
 */
package com.ca.arcflash.webservice.scheduler.extend;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Field access makes JAXB bind the fields directly rather than the accessors, so XML element names
 * follow field names and renaming a field changes the XML form.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name="BaseExtendJobSerilizeContext")
public class BaseExtendJobSerilizeContext implements Serializable {
	/**
	 * Keep this fixed so instances serialized earlier still deserialize.
	 */
	private static final long serialVersionUID = -256271064716007259L;
	protected String planGlobalGuid = null;
	protected String nodeUUID = null;
	protected String nodeName= null;
	protected String jobName= null;
	protected long scheduledTime;
	protected int backupType;
	protected int periodRetentionFlag;
	/**
	 * The accessors say RPSCatalogEnable, but field binding writes rpsCatalogEnable to XML.
	 */
	protected boolean rpsCatalogEnable = false;
	/**
	 * Bound to XML as isManual, not as the property name manual implied by setManual.
	 */
	protected boolean isManual = false;
	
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
	public String getJobName() {
		return jobName;
	}
	public void setJobName(String jobName) {
		this.jobName = jobName;
	}
	public long getScheduledTime() {
		return scheduledTime;
	}
	public void setScheduledTime(long scheduledTime) {
		this.scheduledTime = scheduledTime;
	}
	public int getBackupType() {
		return backupType;
	}
	public void setBackupType(int backupType) {
		this.backupType = backupType;
	}	
	public int getPeriodRetentionFlag() {
		return periodRetentionFlag;
	}
	public void setPeriodRetentionFlag(int periodRetentionFlag) {
		this.periodRetentionFlag = periodRetentionFlag;
	}
	public boolean isRPSCatalogEnable() {
		return rpsCatalogEnable;
	}
	public void setRPSCatalogEnable(boolean rpsCatalogEnable) {
		this.rpsCatalogEnable = rpsCatalogEnable;
	}
	public boolean isManual() {
		return isManual;
	}
	public void setManual(boolean isManual) {
		this.isManual = isManual;
	}
	
}
