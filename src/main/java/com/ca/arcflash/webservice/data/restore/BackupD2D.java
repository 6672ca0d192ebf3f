package com.ca.arcflash.webservice.data.restore;

/**
 * A node that backs up to a recovery point server, with its data store and backup destination.
 */
public class BackupD2D {
	/**
	 * All three fields stay null until set, and nothing checks the uuids or the path.
	 */
	private String clientUUID;
	private String datastoreUUID;
	private String fullBackupDestination;

	public String getClientUUID() {
		return clientUUID;
	}
	public void setClientUUID(String clientUUID) {
		this.clientUUID = clientUUID;
	}
	public String getDatastoreUUID() {
		return datastoreUUID;
	}
	public void setDatastoreUUID(String datastoreUUID) {
		this.datastoreUUID = datastoreUUID;
	}
	public String getFullBackupDestination() {
		return fullBackupDestination;
	}
	public void setFullBackupDestination(String fullBackupDestination) {
		this.fullBackupDestination = fullBackupDestination;
	}
}
