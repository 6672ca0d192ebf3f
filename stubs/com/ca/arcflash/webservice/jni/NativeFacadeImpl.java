package com.ca.arcflash.webservice.jni;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import com.ca.arcflash.common.CommonUtil;
import com.ca.arcflash.webservice.jni.model.JJobScript;

/**
 * Stand-in for the native backup engine (JNI). Job ids come from a counter; the activity log and
 * the job history are lines in Logs/ActivityLog.log and Logs/JobHistory.log under the data
 * folder; a backup records a recovery point as a session folder under the destination.
 */
public class NativeFacadeImpl implements NativeFacade {

	private static final AtomicLong jobIDs = new AtomicLong();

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
