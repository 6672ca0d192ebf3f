/*
 * Describes one job for the native engine: NativeFacade.backup, copy and restore each take one and
 * read from it the job id, type and method, the source and destination paths, the credentials, the
 * throttling and, for a copy to the cloud, the cloud destination. The caller fills it with setters
 * before the call. The class checks nothing, and it keeps the mailbox list and the cloud object it
 * is given rather than copies of them.
 */
package com.ca.arcflash.webservice.jni.model;

import java.util.List;
import com.ca.arcflash.common.NotPrintAttribute;

/**
 * What the native engine is asked to run: the job, its kind and method, and its destination.
 */
public class JJobScript {
	/**
	 * Id, type and method are plain numbers whose codes are set outside this class; the job id is
	 * the one that monitors and activity log calls use for the same job.
	 */
	private long ulJobID;
	private long usJobType;
	private int usJobMethod;
	private String pwszDestPath;
	private String pwszComments;

	public long getUlJobID() {
		return ulJobID;
	}
	public void setUlJobID(long ulJobID) {
		this.ulJobID = ulJobID;
	}
	public long getUsJobType() {
		return usJobType;
	}
	public void setUsJobType(long usJobType) {
		this.usJobType = usJobType;
	}
	/**
	 * 0 full, 1 incremental, 2 resync.
	 */
	public int getUsJobMethod() {
		return usJobMethod;
	}
	public void setUsJobMethod(int usJobMethod) {
		this.usJobMethod = usJobMethod;
	}
	public String getPwszDestPath() {
		return pwszDestPath;
	}
	public void setPwszDestPath(String pwszDestPath) {
		this.pwszDestPath = pwszDestPath;
	}
	public String getPwszComments() {
		return pwszComments;
	}
	public void setPwszComments(String pwszComments) {
		this.pwszComments = pwszComments;
	}

	/**
	 * The source path, user name and password say what the job reads and which account it uses to
	 * reach the paths.
	 */
	private String pwszSrcPath;
	private String pwszUserName;
	/**
	 * The password is the only field in the script marked NotPrintAttribute.
	 */
	@NotPrintAttribute
	private String pwszPassword;
	private String vmInstanceUUID;
	private int periodRetentionFlag;
	/**
	 * The throttling the job starts with; NativeFacade.updateThrottling changes the throttling of
	 * a running job by its id, without this object.
	 */
	private long dwThrottlingByKB;
	private int catalogFlag;
	/**
	 * The accessors for rPSDataStoreName are named getRPSDataStoreName and setRPSDataStoreName,
	 * and by the JavaBeans rule the property keeps its leading capitals as RPSDataStoreName, so
	 * renaming the accessors changes the property that tools see.
	 */
	private String rpsSID;
	private String rPSDataStoreName;
	/**
	 * The setter keeps the list it is given, so changing that list before the engine reads the
	 * script changes the job; null and empty lists are both kept as they are.
	 */
	private List<String> mailboxes;

	public String getPwszSrcPath() {
		return pwszSrcPath;
	}
	public void setPwszSrcPath(String pwszSrcPath) {
		this.pwszSrcPath = pwszSrcPath;
	}
	public String getPwszUserName() {
		return pwszUserName;
	}
	public void setPwszUserName(String pwszUserName) {
		this.pwszUserName = pwszUserName;
	}
	public String getPwszPassword() {
		return pwszPassword;
	}
	public void setPwszPassword(String pwszPassword) {
		this.pwszPassword = pwszPassword;
	}
	public String getVmInstanceUUID() {
		return vmInstanceUUID;
	}
	public void setVmInstanceUUID(String vmInstanceUUID) {
		this.vmInstanceUUID = vmInstanceUUID;
	}
	public int getPeriodRetentionFlag() {
		return periodRetentionFlag;
	}
	public void setPeriodRetentionFlag(int periodRetentionFlag) {
		this.periodRetentionFlag = periodRetentionFlag;
	}
	public long getDwThrottlingByKB() {
		return dwThrottlingByKB;
	}
	public void setDwThrottlingByKB(long dwThrottlingByKB) {
		this.dwThrottlingByKB = dwThrottlingByKB;
	}
	public int getCatalogFlag() {
		return catalogFlag;
	}
	public void setCatalogFlag(int catalogFlag) {
		this.catalogFlag = catalogFlag;
	}
	public String getRpsSID() {
		return rpsSID;
	}
	public void setRpsSID(String rpsSID) {
		this.rpsSID = rpsSID;
	}
	public String getRPSDataStoreName() {
		return rPSDataStoreName;
	}
	public void setRPSDataStoreName(String rPSDataStoreName) {
		this.rPSDataStoreName = rPSDataStoreName;
	}
	public List<String> getMailboxes() {
		return mailboxes;
	}
	public void setMailboxes(List<String> mailboxes) {
		this.mailboxes = mailboxes;
	}

	// copy to the cloud
	private com.ca.arcflash.webservice.data.archive.ArchiveCloudDestInfo cloudInfo;

	/**
	 * The cloud destination of a copy to the cloud; null for a copy to a folder.
	 */
	public com.ca.arcflash.webservice.data.archive.ArchiveCloudDestInfo getCloudInfo() {
		return cloudInfo;
	}
	/**
	 * NativeFacade.verifyBucketName takes the same ArchiveCloudDestInfo type to check a bucket
	 * before it is used.
	 */
	public void setCloudInfo(com.ca.arcflash.webservice.data.archive.ArchiveCloudDestInfo cloudInfo) {
		this.cloudInfo = cloudInfo;
	}
}
