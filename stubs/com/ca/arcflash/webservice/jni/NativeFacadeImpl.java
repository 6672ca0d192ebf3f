package com.ca.arcflash.webservice.jni;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.ca.arcflash.common.CommonUtil;
import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.edge.license.LICENSEDSTATUS;
import com.ca.arcflash.webservice.jni.model.JJobScript;
import com.ca.arcflash.webservice.service.ServiceException;

/**
 * Stand-in for the native backup engine (JNI). Job ids come from a counter; the activity log and
 * the job history are lines in Logs/ActivityLog.log and Logs/JobHistory.log under the data
 * folder; a backup records a recovery point as a session folder under the destination. Hyper-V
 * servers are in-memory VM lists that a test or the starting program fills; the licence component
 * refuses every licence.
 */
public class NativeFacadeImpl implements NativeFacade {

	private static final AtomicLong jobIDs = new AtomicLong();
	private static final Map<String, String[]> hypervServers = new ConcurrentHashMap<String, String[]>();
	private static final Map<String, Map<String, String>> hypervVMs = new ConcurrentHashMap<String, Map<String, String>>();
	private static final Map<Long, String> hypervHandles = new ConcurrentHashMap<Long, String>();

	/**
	 * Adds a Hyper-V server that accepts the user and password, with no VMs.
	 */
	public static void addHyperVServer(String server, String user, String password) {
		hypervServers.put(server.toLowerCase(), new String[] { user, password });
		hypervVMs.put(server.toLowerCase(), new TreeMap<String, String>());
	}

	/**
	 * The VMs of the Hyper-V server, GUID to name, which a test may change.
	 */
	public static Map<String, String> getHyperVVMs(String server) {
		return hypervVMs.get(server.toLowerCase());
	}

	public long getJobID() {
		return jobIDs.incrementAndGet();
	}

	/**
	 * One backup at a time, as the engine numbers the sessions at a destination in order.
	 */
	public long backup(JJobScript jobScript) {
		synchronized (NativeFacadeImpl.class) {
			return runBackup(jobScript);
		}
	}

	private long runBackup(JJobScript jobScript) {
		String dest = jobScript.getPwszDestPath();
		long ret = 1;
		if (dest != null && !dest.isEmpty()) {
			File folder = new File(dest);
			folder.mkdirs();
			String[] sessions = folder.list((dir, name) -> name.matches("S\\d{10}"));
			File session = new File(folder, String.format("S%010d", sessions == null ? 1 : sessions.length + 1));
			if (session.mkdirs()) {
				ret = append(new File(session, "session.properties"), "jobID=" + jobScript.getUlJobID()
						+ "\njobMethod=" + jobScript.getUsJobMethod() + "\ntime=" + System.currentTimeMillis()) ? 0 : 1;
			}
		}
		append(log("JobHistory.log"), String.format("%tF %<tT jobID=%d jobType=%d jobMethod=%d destination=%s status=%s",
				new Date(), jobScript.getUlJobID(), jobScript.getUsJobType(), jobScript.getUsJobMethod(), dest,
				ret == 0 ? "finished" : "failed"));
		return ret;
	}

	public void addLogActivity(long level, long resourceID, String parameter1, String parameter2, String parameter3,
			String parameter4, String parameter5) {
		append(log("ActivityLog.log"), String.format("%tF %<tT level=%d id=%d %s %s %s %s %s", new Date(), level,
				resourceID, parameter1, parameter2, parameter3, parameter4, parameter5).trim());
	}

	public long OpenHypervHandle(String server, String user, String password) throws ServiceException {
		String[] accepted = server == null ? null : hypervServers.get(server.toLowerCase());
		if (accepted == null || !accepted[0].equals(user) || !accepted[1].equals(password)) {
			throw new ServiceException("Cannot connect to Hyper-V server " + server,
					FlashServiceErrorCode.Common_ErrorOccursInService);
		}
		long handle = jobIDs.incrementAndGet();
		hypervHandles.put(handle, server.toLowerCase());
		return handle;
	}

	public Map<String, String> GetHyperVVmList(long handle) throws ServiceException {
		return new TreeMap<String, String>(hypervVMs.get(hypervServer(handle)));
	}

	public String GetHyperVVmNotes(long handle, String vmGuid) throws ServiceException {
		hypervServer(handle);
		return "";
	}

	public void CloseHypervHandle(long handle) throws ServiceException {
		hypervHandles.remove(handle);
	}

	private static String hypervServer(long handle) throws ServiceException {
		String server = hypervHandles.get(handle);
		if (server == null) {
			throw new ServiceException("Invalid Hyper-V handle " + handle, FlashServiceErrorCode.Common_ErrorOccursInService);
		}
		return server;
	}

	public LICENSEDSTATUS checkVSphereBackupLicense(String hostName, boolean allowTrial) {
		return LICENSEDSTATUS.UNLICENSED;
	}

	private static File log(String name) {
		return new File(CommonUtil.D2DHAInstallPath + "Logs", name);
	}

	private static synchronized boolean append(File file, String text) {
		try {
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), (text + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
					StandardOpenOption.APPEND);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
