/*
 * Describes the recovery point server plan and data store a backup is sent to: the plan UUID, the
 * data store names and shared path, the login for that path, and the retention, compression,
 * encryption and GDD settings. Fields are plain and unchecked, start at null, 0 or false, and are
 * read and written only through their getters and setters.
 */
package com.ca.arcflash.webservice.data.backup;

import com.ca.arcflash.common.NotPrintAttribute;

/**
 * The recovery point server plan a backup goes to.
 */
public class RpsPolicy4D2D {
	private String policyUUID;
	private String dataStoreName;
	private String dataStoreDisplayName;
	/**
	 * storeUserName and storePassword are stored next to the shared path, but nothing here ties
	 * them to it or checks that they are set.
	 */
	private String dataStoreSharedPath;
	private String storeUserName;
	/**
	 * storePassword carries NotPrintAttribute, as the password fields in the other settings
	 * classes do; storeUserName does not.
	 */
	@NotPrintAttribute
	private String storePassword;
	/**
	 * Defaults to 0 and is stored without a range check.
	 */
	private int retentionCount;
	/**
	 * compressionMethod and encryptionMethod are raw ints with no named constants here, so any
	 * value is stored as given. encryptionMethod is kept even when enableEncryption is false.
	 */
	private int compressionMethod;
	private boolean enableEncryption;
	private int encryptionMethod;
	private boolean enableGDD;

	public String getPolicyUUID() {
		return policyUUID;
	}
	public void setPolicyUUID(String policyUUID) {
		this.policyUUID = policyUUID;
	}
	public String getDataStoreName() {
		return dataStoreName;
	}
	public void setDataStoreName(String dataStoreName) {
		this.dataStoreName = dataStoreName;
	}
	public String getDataStoreDisplayName() {
		return dataStoreDisplayName;
	}
	public void setDataStoreDisplayName(String dataStoreDisplayName) {
		this.dataStoreDisplayName = dataStoreDisplayName;
	}
	public String getDataStoreSharedPath() {
		return dataStoreSharedPath;
	}
	public void setDataStoreSharedPath(String dataStoreSharedPath) {
		this.dataStoreSharedPath = dataStoreSharedPath;
	}
	public String getStoreUserName() {
		return storeUserName;
	}
	public void setStoreUserName(String storeUserName) {
		this.storeUserName = storeUserName;
	}
	public String getStorePassword() {
		return storePassword;
	}
	public void setStorePassword(String storePassword) {
		this.storePassword = storePassword;
	}
	public int getRetentionCount() {
		return retentionCount;
	}
	public void setRetentionCount(int retentionCount) {
		this.retentionCount = retentionCount;
	}
	public int getCompressionMethod() {
		return compressionMethod;
	}
	public void setCompressionMethod(int compressionMethod) {
		this.compressionMethod = compressionMethod;
	}
	public boolean isEnableEncryption() {
		return enableEncryption;
	}
	public void setEnableEncryption(boolean enableEncryption) {
		this.enableEncryption = enableEncryption;
	}
	public int getEncryptionMethod() {
		return encryptionMethod;
	}
	public void setEncryptionMethod(int encryptionMethod) {
		this.encryptionMethod = encryptionMethod;
	}
	public boolean isEnableGDD() {
		return enableGDD;
	}
	public void setEnableGDD(boolean enableGDD) {
		this.enableGDD = enableGDD;
	}
}
