package com.ca.arcserve.linuximaging.webservice.client;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.ws.WebServiceException;

import com.ca.arcserve.linuximaging.webservice.ILinuximagingService;

/**
 * Stand-in for a Linux backup server: the login and key it accepts, and the destinations it was
 * asked to launch host-based assured recovery jobs for.
 */
public class LinuxBackupServer implements ILinuximagingService {
	private final String userName;
	private final String password;
	private final String key;
	private final List<String> launchedArJobs = new CopyOnWriteArrayList<String>();

	public LinuxBackupServer(String userName, String password, String key) {
		this.userName = userName;
		this.password = password;
		this.key = key;
	}

	public List<String> getLaunchedArJobs() {
		return launchedArJobs;
	}

	public String validateUser(String user, String pwd) {
		if (!userName.equals(user) || !password.equals(pwd)) {
			throw new WebServiceException("Invalid user name or password: " + user);
		}
		return UUID.randomUUID().toString();
	}

	public int validateByKey(String loginKey) {
		if (!key.equals(loginKey)) {
			throw new WebServiceException("Invalid key");
		}
		return 0;
	}

	public int launchHbbuArJob(String destSharePath) {
		launchedArJobs.add(destSharePath);
		return 0;
	}
}
