/*
 * Holds the settings of a restore: the VM instance, the source session path and number with their
 * credentials, the destination with its credentials, and the recovery point server, plan and data
 * store the session lives in. Fields are plain properties with no checks; RestoreJobArg carries
 * one as its job script.
 */
package com.ca.arcflash.webservice.data.restore;

import com.ca.arcflash.common.NotPrintAttribute;
import com.ca.arcflash.rps.webservice.data.host.RpsHost;

/**
 * A restore job.
 */
public class RestoreJob {
	private String vmInstanceUUID;
	private String sessionPath;
	/**
	 * A long here, while CopyJob keeps its session number as an int, so copying from here into a
	 * CopyJob needs a narrowing cast.
	 */
	private long sessionNumber;
	private String userName;
	/**
	 * Both password fields carry NotPrintAttribute, as the secret fields of CopyJob do; keep the
	 * annotation on any new secret field.
	 */
	@NotPrintAttribute
	private String password;
	private String destinationPath;
	private String destinationUserName;
	@NotPrintAttribute
	private String destinationPassword;
	/**
	 * Set apart from the srcRps of RestoreJobArg; this class does not keep the two references in
	 * step.
	 */
	private RpsHost srcRpsHost;
	private String rpsPolicy;
	/**
	 * Named rpsDataStore in CopyJob, so mapping between the two classes must match these names by
	 * hand.
	 */
	private String rpsDataStoreName;
	private String rpsDataStoreDisplayName;

	public String getVmInstanceUUID() {
		return vmInstanceUUID;
	}
	public void setVmInstanceUUID(String vmInstanceUUID) {
		this.vmInstanceUUID = vmInstanceUUID;
	}
	public String getSessionPath() {
		return sessionPath;
	}
	public void setSessionPath(String sessionPath) {
		this.sessionPath = sessionPath;
	}
	public long getSessionNumber() {
		return sessionNumber;
	}
	public void setSessionNumber(long sessionNumber) {
		this.sessionNumber = sessionNumber;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getDestinationPath() {
		return destinationPath;
	}
	public void setDestinationPath(String destinationPath) {
		this.destinationPath = destinationPath;
	}
	public String getDestinationUserName() {
		return destinationUserName;
	}
	public void setDestinationUserName(String destinationUserName) {
		this.destinationUserName = destinationUserName;
	}
	public String getDestinationPassword() {
		return destinationPassword;
	}
	public void setDestinationPassword(String destinationPassword) {
		this.destinationPassword = destinationPassword;
	}
	public RpsHost getSrcRpsHost() {
		return srcRpsHost;
	}
	public void setSrcRpsHost(RpsHost srcRpsHost) {
		this.srcRpsHost = srcRpsHost;
	}
	public String getRpsPolicy() {
		return rpsPolicy;
	}
	public void setRpsPolicy(String rpsPolicy) {
		this.rpsPolicy = rpsPolicy;
	}
	public String getRpsDataStoreName() {
		return rpsDataStoreName;
	}
	public void setRpsDataStoreName(String rpsDataStoreName) {
		this.rpsDataStoreName = rpsDataStoreName;
	}
	public String getRpsDataStoreDisplayName() {
		return rpsDataStoreDisplayName;
	}
	public void setRpsDataStoreDisplayName(String rpsDataStoreDisplayName) {
		this.rpsDataStoreDisplayName = rpsDataStoreDisplayName;
	}
}
