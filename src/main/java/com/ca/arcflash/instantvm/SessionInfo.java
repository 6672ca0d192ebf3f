/*
 * Bundles what is needed to find and open one backup session. That covers the destination and its
 * account, the session number, UUID and password, and the backup operator host with its protocol,
 * port and credentials. For sessions on a recovery point server it adds the data store and server,
 * along with a session filter. Besides the getters and setters there is a copy constructor, so
 * callers can derive a changed session description without altering the one they started from.
 */
package com.ca.arcflash.instantvm;

import com.ca.arcflash.instantvm.SARJobScript.SessionFilter;

/**
 * The backup session (recovery point) a test uses: where it is, how to reach it and, for a recovery
 * point server, the data store and server.
 */
public class SessionInfo {
	private String backupDestination;
	private String sessionNum;
	private String sessionUUID;
	private String userName;
	private String password;
	private String domain;
	private String sessionPassword;
	private String backupOperatorHostname;
	private String backupOperatorProtocol;
	/**
	 * Held as a long and reads 0 until set; no range is enforced.
	 */
	private long backupOperatorPort;
	private String backupOperatorUserName;
	private String backupOperatorPassword;
	private String backupOperatorUUID;
	private String backupOperatorAuthID;
	/**
	 * Because the first two letters of isRPSSession's suffix are capitals, bean introspection
	 * names this property RPSSession rather than decapitalizing it.
	 */
	private boolean RPSSession;
	private String rpsDatastoreUUID;
	private String dataStoreName;
	private String recoveryPointServer;
	private String networkSharefolder;
	private SessionFilter sessionFilter;

	/**
	 * Declared explicitly because declaring the copy constructor removes the implicit no-argument
	 * one. A new instance starts with every string null, the port 0 and the RPS flag false.
	 */
	public SessionInfo() {
	}
	
	/**
	 * Copies all twenty fields one by one, so any field added to the class must also be added here
	 * or copies will silently lose it. Passing null throws NullPointerException on the first field
	 * read.
	 */
	public SessionInfo(SessionInfo other) {
		backupDestination = other.backupDestination;
		sessionNum = other.sessionNum;
		sessionUUID = other.sessionUUID;
		userName = other.userName;
		password = other.password;
		domain = other.domain;
		sessionPassword = other.sessionPassword;
		backupOperatorHostname = other.backupOperatorHostname;
		backupOperatorProtocol = other.backupOperatorProtocol;
		backupOperatorPort = other.backupOperatorPort;
		backupOperatorUserName = other.backupOperatorUserName;
		backupOperatorPassword = other.backupOperatorPassword;
		backupOperatorUUID = other.backupOperatorUUID;
		backupOperatorAuthID = other.backupOperatorAuthID;
		RPSSession = other.RPSSession;
		rpsDatastoreUUID = other.rpsDatastoreUUID;
		dataStoreName = other.dataStoreName;
		recoveryPointServer = other.recoveryPointServer;
		networkSharefolder = other.networkSharefolder;
		// Only the reference is copied, so the original and the copy share one SessionFilter, and
		// a setter called on it is seen through both.
		sessionFilter = other.sessionFilter;
	}
	
	public String getBackupDestination() {
		return backupDestination;
	}
	public void setBackupDestination(String backupDestination) {
		this.backupDestination = backupDestination;
	}
	public String getSessionNum() {
		return sessionNum;
	}
	public void setSessionNum(String sessionNum) {
		this.sessionNum = sessionNum;
	}
	public String getSessionUUID() {
		return sessionUUID;
	}
	public void setSessionUUID(String sessionUUID) {
		this.sessionUUID = sessionUUID;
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
	public String getDomain() {
		return domain;
	}
	public void setDomain(String domain) {
		this.domain = domain;
	}
	public String getSessionPassword() {
		return sessionPassword;
	}
	public void setSessionPassword(String sessionPassword) {
		this.sessionPassword = sessionPassword;
	}
	public String getBackupOperatorHostname() {
		return backupOperatorHostname;
	}
	public void setBackupOperatorHostname(String backupOperatorHostname) {
		this.backupOperatorHostname = backupOperatorHostname;
	}
	public String getBackupOperatorProtocol() {
		return backupOperatorProtocol;
	}
	public void setBackupOperatorProtocol(String backupOperatorProtocol) {
		this.backupOperatorProtocol = backupOperatorProtocol;
	}
	public long getBackupOperatorPort() {
		return backupOperatorPort;
	}
	public void setBackupOperatorPort(long backupOperatorPort) {
		this.backupOperatorPort = backupOperatorPort;
	}
	public String getBackupOperatorUserName() {
		return backupOperatorUserName;
	}
	public void setBackupOperatorUserName(String backupOperatorUserName) {
		this.backupOperatorUserName = backupOperatorUserName;
	}
	public String getBackupOperatorPassword() {
		return backupOperatorPassword;
	}
	public void setBackupOperatorPassword(String backupOperatorPassword) {
		this.backupOperatorPassword = backupOperatorPassword;
	}
	public String getBackupOperatorUUID() {
		return backupOperatorUUID;
	}
	public void setBackupOperatorUUID(String backupOperatorUUID) {
		this.backupOperatorUUID = backupOperatorUUID;
	}
	public String getBackupOperatorAuthID() {
		return backupOperatorAuthID;
	}
	public void setBackupOperatorAuthID(String backupOperatorAuthID) {
		this.backupOperatorAuthID = backupOperatorAuthID;
	}
	public boolean isRPSSession() {
		return RPSSession;
	}
	public void setRPSSession(boolean RPSSession) {
		this.RPSSession = RPSSession;
	}
	public String getRpsDatastoreUUID() {
		return rpsDatastoreUUID;
	}
	public void setRpsDatastoreUUID(String rpsDatastoreUUID) {
		this.rpsDatastoreUUID = rpsDatastoreUUID;
	}
	public String getDataStoreName() {
		return dataStoreName;
	}
	public void setDataStoreName(String dataStoreName) {
		this.dataStoreName = dataStoreName;
	}
	public String getRecoveryPointServer() {
		return recoveryPointServer;
	}
	public void setRecoveryPointServer(String recoveryPointServer) {
		this.recoveryPointServer = recoveryPointServer;
	}
	public String getNetworkSharefolder() {
		return networkSharefolder;
	}
	public void setNetworkSharefolder(String networkSharefolder) {
		this.networkSharefolder = networkSharefolder;
	}
	public SessionFilter getSessionFilter() {
		return sessionFilter;
	}
	public void setSessionFilter(SessionFilter sessionFilter) {
		this.sessionFilter = sessionFilter;
	}
}
