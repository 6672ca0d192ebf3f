/*
 * Bundles the ids and names that tag one activity log entry: product, job, job type and method,
 * log level, whether the source is a VM instance, the agent and server nodes, the source and
 * target recovery point servers and the source and target data stores. Each accessor only reads or
 * writes its field.
 */
package com.ca.arcflash.service.jni.model;

/**
 * Who an activity log entry is about: product, job, level, the nodes, recovery point servers and
 * data stores.
 */
public class JActLogDetails {
	/**
	 * These int codes have no range checks and read 0 when unset; what each number means is set by
	 * whoever fills them in, not here.
	 */
	private int productType;
	private int jobID;
	private int jobType;
	private int jobMethod;
	private int logLevel;
	/**
	 * With a field named isVMInstance and a getIsVMInstance getter, the bean property is
	 * isVMInstance, not vMInstance.
	 */
	private boolean isVMInstance;
	private String agentNodeID;
	private String agentNodeName;
	private String svrNodeID;
	private String svrNodeName;
	private String sourceRPSID;
	private String targetRPSID;
	/**
	 * Source and target data store ids sit side by side, like the source and target server ids
	 * above, and each stays null until set.
	 */
	private String DSUUID;
	private String targetDSUUID;

	public int getProductType() {
		return productType;
	}
	public void setProductType(int productType) {
		this.productType = productType;
	}
	public int getJobID() {
		return jobID;
	}
	public void setJobID(int jobID) {
		this.jobID = jobID;
	}
	public int getJobType() {
		return jobType;
	}
	public void setJobType(int jobType) {
		this.jobType = jobType;
	}
	public int getJobMethod() {
		return jobMethod;
	}
	public void setJobMethod(int jobMethod) {
		this.jobMethod = jobMethod;
	}
	public int getLogLevel() {
		return logLevel;
	}
	public void setLogLevel(int logLevel) {
		this.logLevel = logLevel;
	}
	public boolean getIsVMInstance() {
		return isVMInstance;
	}
	public void setIsVMInstance(boolean isVMInstance) {
		this.isVMInstance = isVMInstance;
	}
	public String getAgentNodeID() {
		return agentNodeID;
	}
	public void setAgentNodeID(String agentNodeID) {
		this.agentNodeID = agentNodeID;
	}
	public String getAgentNodeName() {
		return agentNodeName;
	}
	public void setAgentNodeName(String agentNodeName) {
		this.agentNodeName = agentNodeName;
	}
	public String getSvrNodeID() {
		return svrNodeID;
	}
	public void setSvrNodeID(String svrNodeID) {
		this.svrNodeID = svrNodeID;
	}
	public String getSvrNodeName() {
		return svrNodeName;
	}
	public void setSvrNodeName(String svrNodeName) {
		this.svrNodeName = svrNodeName;
	}
	public String getSourceRPSID() {
		return sourceRPSID;
	}
	public void setSourceRPSID(String sourceRPSID) {
		this.sourceRPSID = sourceRPSID;
	}
	public String getTargetRPSID() {
		return targetRPSID;
	}
	public void setTargetRPSID(String targetRPSID) {
		this.targetRPSID = targetRPSID;
	}
	public String getDSUUID() {
		return DSUUID;
	}
	public void setDSUUID(String DSUUID) {
		this.DSUUID = DSUUID;
	}
	public String getTargetDSUUID() {
		return targetDSUUID;
	}
	public void setTargetDSUUID(String targetDSUUID) {
		this.targetDSUUID = targetDSUUID;
	}

}
