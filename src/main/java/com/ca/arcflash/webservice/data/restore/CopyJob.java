/*
 * Holds the settings of a recovery point copy job: its plan and node, the source session and its
 * credentials, the destination and its credentials, compression and encryption, an optional cloud
 * target and schedule, and the recovery point server, plan and data store the session comes from.
 * All members are plain properties with no checks, so every field stays null, false or 0 until
 * set. CopyJobArg carries one as its job script.
 */
package com.ca.arcflash.webservice.data.restore;

import com.ca.arcflash.common.NotPrintAttribute;
import com.ca.arcflash.rps.webservice.data.host.RpsHost;
import com.ca.arcflash.webservice.data.AdvanceSchedule;
import com.ca.arcflash.webservice.data.archive.ArchiveCloudDestInfo;

/**
 * A recovery point copy job.
 */
public class CopyJob {
	private String planGlobalUUID;
	private String vmInstanceUUID;
	private String nodeName;
	private boolean adhoc;
	/**
	 * Independent of adhoc; the two flags are set one by one and may both be true.
	 */
	private boolean submitCopy;
	/**
	 * An int, while BaseJobArg keeps jobType as a long; moving a value from there to here needs a
	 * narrowing cast.
	 */
	private int jobType;
	private long jobLauncher;
	private String sessionPath;
	/**
	 * An int here but a long in RestoreJob, so a session number taken from a RestoreJob must fit
	 * in an int.
	 */
	private int sessionNumber;
	private String userName;
	/**
	 * Each secret in this class (password, destinationPassword, encryptPasswordCopySession and
	 * encryptPassword) carries NotPrintAttribute; a new secret field should carry it too.
	 */
	@NotPrintAttribute
	private String password;
	private String destinationPath;
	private String destinationUserName;
	@NotPrintAttribute
	private String destinationPassword;
	private int compressionLevel;
	/**
	 * Pairs with encryptPasswordCopySession, but nothing in this class ties the two together.
	 */
	private int encryptTypeCopySession;
	@NotPrintAttribute
	private String encryptPasswordCopySession;
	@NotPrintAttribute
	private String encryptPassword;
	/**
	 * An int stored as given; nothing here checks its range.
	 */
	private int restPoint;
	/**
	 * May stay null, like schedule; the class requires neither a cloud target nor a schedule.
	 */
	private ArchiveCloudDestInfo cloudInfo;
	private AdvanceSchedule schedule;
	/**
	 * This host object and rpsHostname below are set separately and are not kept in step by this
	 * class.
	 */
	private RpsHost rpsHost;
	private String rpsHostname;
	private String rpsPolicy;
	/**
	 * RestoreJob's matching field is named rpsDataStoreName, so mapping between the two classes
	 * must pair the names by hand.
	 */
	private String rpsDataStore;
	private String rpsDataStoreDisplayName;

	public String getPlanGlobalUUID() {
		return planGlobalUUID;
	}
	public void setPlanGlobalUUID(String planGlobalUUID) {
		this.planGlobalUUID = planGlobalUUID;
	}
	public String getVmInstanceUUID() {
		return vmInstanceUUID;
	}
	public void setVmInstanceUUID(String vmInstanceUUID) {
		this.vmInstanceUUID = vmInstanceUUID;
	}
	public String getNodeName() {
		return nodeName;
	}
	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}
	public boolean isAdhoc() {
		return adhoc;
	}
	public void setAdhoc(boolean adhoc) {
		this.adhoc = adhoc;
	}
	public boolean isSubmitCopy() {
		return submitCopy;
	}
	public void setSubmitCopy(boolean submitCopy) {
		this.submitCopy = submitCopy;
	}
	public int getJobType() {
		return jobType;
	}
	public void setJobType(int jobType) {
		this.jobType = jobType;
	}
	public long getJobLauncher() {
		return jobLauncher;
	}
	public void setJobLauncher(long jobLauncher) {
		this.jobLauncher = jobLauncher;
	}
	public String getSessionPath() {
		return sessionPath;
	}
	public void setSessionPath(String sessionPath) {
		this.sessionPath = sessionPath;
	}
	public int getSessionNumber() {
		return sessionNumber;
	}
	public void setSessionNumber(int sessionNumber) {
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
	public int getCompressionLevel() {
		return compressionLevel;
	}
	public void setCompressionLevel(int compressionLevel) {
		this.compressionLevel = compressionLevel;
	}
	public int getEncryptTypeCopySession() {
		return encryptTypeCopySession;
	}
	public void setEncryptTypeCopySession(int encryptTypeCopySession) {
		this.encryptTypeCopySession = encryptTypeCopySession;
	}
	public String getEncryptPasswordCopySession() {
		return encryptPasswordCopySession;
	}
	public void setEncryptPasswordCopySession(String encryptPasswordCopySession) {
		this.encryptPasswordCopySession = encryptPasswordCopySession;
	}
	public String getEncryptPassword() {
		return encryptPassword;
	}
	public void setEncryptPassword(String encryptPassword) {
		this.encryptPassword = encryptPassword;
	}
	public int getRestPoint() {
		return restPoint;
	}
	public void setRestPoint(int restPoint) {
		this.restPoint = restPoint;
	}
	public ArchiveCloudDestInfo getCloudInfo() {
		return cloudInfo;
	}
	public void setCloudInfo(ArchiveCloudDestInfo cloudInfo) {
		this.cloudInfo = cloudInfo;
	}
	public AdvanceSchedule getSchedule() {
		return schedule;
	}
	public void setSchedule(AdvanceSchedule schedule) {
		this.schedule = schedule;
	}
	public RpsHost getRpsHost() {
		return rpsHost;
	}
	public void setRpsHost(RpsHost rpsHost) {
		this.rpsHost = rpsHost;
	}
	public String getRpsHostname() {
		return rpsHostname;
	}
	public void setRpsHostname(String rpsHostname) {
		this.rpsHostname = rpsHostname;
	}
	public String getRpsPolicy() {
		return rpsPolicy;
	}
	public void setRpsPolicy(String rpsPolicy) {
		this.rpsPolicy = rpsPolicy;
	}
	public String getRpsDataStore() {
		return rpsDataStore;
	}
	public void setRpsDataStore(String rpsDataStore) {
		this.rpsDataStore = rpsDataStore;
	}
	public String getRpsDataStoreDisplayName() {
		return rpsDataStoreDisplayName;
	}
	public void setRpsDataStoreDisplayName(String rpsDataStoreDisplayName) {
		this.rpsDataStoreDisplayName = rpsDataStoreDisplayName;
	}
}
