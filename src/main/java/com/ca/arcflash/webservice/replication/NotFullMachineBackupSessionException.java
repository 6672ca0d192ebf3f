package com.ca.arcflash.webservice.replication;

/**
 * A session to replicate does not hold the whole machine (it has no ADR configuration).
 */
public class NotFullMachineBackupSessionException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * A checked exception whose message is the only detail it carries.
	 */
	public NotFullMachineBackupSessionException(String message) {
		super(message);
	}
}
