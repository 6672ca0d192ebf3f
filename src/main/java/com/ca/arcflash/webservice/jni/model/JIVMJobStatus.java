package com.ca.arcflash.webservice.jni.model;

/**
 * The state of an instant VM job in the native engine: its phase and whether its agent process
 * lives.
 */
public class JIVMJobStatus {
	private String ivmJobUUID;
	private long ARJobPhase;
	private boolean agentExist;

	public JIVMJobStatus() {
	}
	/**
	 * getInstantVMJobStatus finds the job by ivmJobUUID and fills in the phase and agentExist, so
	 * build the status with the UUID before the call.
	 */
	public JIVMJobStatus(String ivmJobUUID) {
		this.ivmJobUUID = ivmJobUUID;
	}

	public String getIvmJobUUID() {
		return ivmJobUUID;
	}
	public void setIvmJobUUID(String ivmJobUUID) {
		this.ivmJobUUID = ivmJobUUID;
	}
	public long getARJobPhase() {
		return ARJobPhase;
	}
	public void setARJobPhase(long ARJobPhase) {
		this.ARJobPhase = ARJobPhase;
	}
	public boolean isAgentExist() {
		return agentExist;
	}
	public void setAgentExist(boolean agentExist) {
		this.agentExist = agentExist;
	}
}
