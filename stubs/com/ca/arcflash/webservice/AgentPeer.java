package com.ca.arcflash.webservice;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.ws.WebServiceException;

import com.ca.arcflash.webservice.data.VersionInfo;

/**
 * Stand-in for another agent (or host-based backup proxy) reached over web services: its
 * version, the login it accepts (a null part accepts any) and the nodes whose merge it has
 * paused. Its services answer with this program's own services.
 */
public class AgentPeer {
	private final String userName;
	private final String password;
	private final String loginUUID;
	private final VersionInfo version = new VersionInfo();
	private final Set<String> pausedMerges = ConcurrentHashMap.newKeySet();

	public AgentPeer(String userName, String password, String loginUUID, String majorVersion, String minorVersion) {
		this.userName = userName;
		this.password = password;
		this.loginUUID = loginUUID;
		version.setMajorVersion(majorVersion);
		version.setMinorVersion(minorVersion);
	}

	public VersionInfo getVersionInfo() {
		return version;
	}

	public Set<String> getPausedMerges() {
		return pausedMerges;
	}

	void checkUser(String user, String pwd) {
		if ((userName != null && !userName.equals(user)) || (password != null && !password.equals(pwd))) {
			throw new WebServiceException("Invalid user name or password: " + user);
		}
	}

	void checkUUID(String uuid) {
		if (loginUUID != null && !loginUUID.equals(uuid)) {
			throw new WebServiceException("Invalid login uuid");
		}
	}
}
