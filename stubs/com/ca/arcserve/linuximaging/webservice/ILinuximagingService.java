package com.ca.arcserve.linuximaging.webservice;

/**
 * Stand-in for the service a Linux backup server offers (the calls this program makes).
 */
public interface ILinuximagingService {
	/**
	 * Logs in; answers the session's key.
	 */
	String validateUser(String userName, String password);

	/**
	 * Logs in with a key; 0 when accepted.
	 */
	int validateByKey(String key);

	/**
	 * Launches the assured recovery job of the host-based backups at the destination; 0 when
	 * launched.
	 */
	int launchHbbuArJob(String destSharePath);
}
