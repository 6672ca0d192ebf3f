package com.ca.arcflash.webservice.jni;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import com.ca.arcflash.common.CommonUtil;
import com.ca.arcflash.service.jni.model.JActLogDetails;
import com.ca.arcflash.service.jni.model.JActivityLog;
import com.ca.arcflash.service.jni.model.JActivityLogResult;
import com.ca.arcflash.service.jni.model.JProtectionInfo;
import com.ca.arcflash.service.jni.model.JRestorePoint;
import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.data.LicInfo;
import com.ca.arcflash.webservice.data.archive.ArchiveCloudDestInfo;
import com.ca.arcflash.webservice.data.restore.CopyJob;
import com.ca.arcflash.webservice.edge.license.LICENSEDSTATUS;
import com.ca.arcflash.webservice.jni.model.JBackupInfo;
import com.ca.arcflash.webservice.jni.model.JBackupInfoSummary;
import com.ca.arcflash.webservice.jni.model.JJobMonitor;
import com.ca.arcflash.webservice.jni.model.JJobScript;
import com.ca.arcflash.webservice.service.ServiceException;

/**
 * Stand-in for the native backup engine (JNI). Job ids come from a counter; the activity log and
 * the job history are lines in Logs/ActivityLog.log and Logs/JobHistory.log under the data
 * folder, and the activity log is kept in memory for the queries; a backup records a recovery
 * point as a session folder under the destination, with its facts in session.properties, and
 * leaves a job monitor at its end phase (32) that the service's monitor reads; a file-share
 * backup fails (status 3) when its source folder does not exist, an Office 365 backup when it
 * names no account. Shares connect when their folder exists. Hyper-V servers are in-memory VM
 * lists that a test or the starting program fills. Licence queries always refuse.
 */
public class NativeFacadeImpl implements NativeFacade {

	private static final AtomicLong jobIDs = new AtomicLong();
	private static final List<JActivityLog> activityLogs = Collections.synchronizedList(new ArrayList<JActivityLog>());
	private static final Map<Long, JJobMonitor> jobMonitors = new ConcurrentHashMap<Long, JJobMonitor>();
	private static final Map<Long, Long> throttlings = new ConcurrentHashMap<Long, Long>();
	private static final Map<String, Boolean> exportEnabled = new ConcurrentHashMap<String, Boolean>();
	private static final Map<String, Integer> succeedBackups = new ConcurrentHashMap<String, Integer>();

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
		long status = sourceMissing(jobScript) ? 3 : 1;
		long ret = 1;
		if (dest != null && !dest.isEmpty()) {
			File folder = new File(dest);
			folder.mkdirs();
			if (status == 3) {
				ret = 0;
			} else {
				String[] sessions = folder.list((dir, name) -> name.matches("S\\d{10}"));
				File session = new File(folder, String.format("S%010d", sessions == null ? 1 : sessions.length + 1));
				if (session.mkdirs()) {
					ret = append(new File(session, "session.properties"), "jobID=" + jobScript.getUlJobID()
							+ "\njobType=" + jobScript.getUsJobType() + "\njobMethod=" + jobScript.getUsJobMethod()
							+ "\ntime=" + System.currentTimeMillis() + "\nnode=" + nvl(jobScript.getVmInstanceUUID())
							+ "\nperiod=" + jobScript.getPeriodRetentionFlag() + "\nsource="
							+ nvl(jobScript.getPwszSrcPath()).replace("\\", "\\\\") + "\nsize=4096")
									? 0 : 1;
					if (ret == 0 && (jobScript.getCatalogFlag() & 0x400) == 0 && jobScript.getVmInstanceUUID() != null) {
						WSJNI.catalogAvailable(jobScript.getVmInstanceUUID());
					}
				}
			}
		}
		if (ret == 0) {
			JJobMonitor monitor = new JJobMonitor();
			monitor.setUlJobID(jobScript.getUlJobID());
			monitor.setUlJobType(jobScript.getUsJobType());
			monitor.setUlJobMethod(jobScript.getUsJobMethod());
			monitor.setUlJobPhase(32);
			monitor.setUlJobStatus(status);
			monitor.setUlBackupStartTime(System.currentTimeMillis());
			monitor.setCtBKStartTime(format("yyyy-MM-dd HH:mm:ss", monitor.getUlBackupStartTime()));
			monitor.setVmInstanceUUID(jobScript.getVmInstanceUUID());
			monitor.setDestinationPath(dest);
			jobMonitors.put(jobScript.getUlJobID(), monitor);
		}
		append(log("JobHistory.log"), String.format("%tF %<tT jobID=%d jobType=%d jobMethod=%d destination=%s status=%s",
				new Date(), jobScript.getUlJobID(), jobScript.getUsJobType(), jobScript.getUsJobMethod(), dest,
				ret == 0 && status == 1 ? "finished" : "failed"));
		return ret;
	}

	private static boolean sourceMissing(JJobScript jobScript) {
		if (jobScript.getUsJobType() == 91) {
			return jobScript.getPwszSrcPath() == null || !new File(jobScript.getPwszSrcPath()).isDirectory();
		}
		if (jobScript.getUsJobType() == 90) {
			return jobScript.getPwszSrcPath() == null || jobScript.getPwszSrcPath().isEmpty();
		}
		return false;
	}

	public JJobMonitor getJobMonitor(long jobID) {
		return jobMonitors.get(jobID);
	}

	public long updateThrottling(long jobID, long throttling) {
		throttlings.put(jobID, throttling);
		return 0;
	}

	/**
	 * The throttling last set on the job, or null.
	 */
	public static Long getThrottling(long jobID) {
		return throttlings.get(jobID);
	}

	/**
	 * Copies the session folder at the source path to the destination path and leaves the job's
	 * monitor at its end phase.
	 */
	public long copy(JJobScript jobScript) {
		long status = 1;
		try {
			Path source = new File(jobScript.getPwszSrcPath()).toPath();
			Path target = new File(jobScript.getPwszDestPath(), source.getFileName().toString()).toPath();
			try (Stream<Path> paths = Files.walk(source)) {
				for (Path path : (Iterable<Path>) paths::iterator) {
					Path to = target.resolve(source.relativize(path).toString());
					if (Files.isDirectory(path)) {
						Files.createDirectories(to);
					} else {
						Files.copy(path, to, StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
		} catch (Exception e) {
			status = 3;
		}
		JJobMonitor monitor = new JJobMonitor();
		monitor.setUlJobID(jobScript.getUlJobID());
		monitor.setUlJobType(jobScript.getUsJobType());
		monitor.setUlJobPhase(32);
		monitor.setUlJobStatus(status);
		monitor.setVmInstanceUUID(jobScript.getVmInstanceUUID());
		jobMonitors.put(jobScript.getUlJobID(), monitor);
		return 0;
	}

	public void CanCopyJobBeSubmitted(CopyJob job) {
		job.setSubmitCopy(job.getSessionPath() != null && new File(job.getSessionPath()).isDirectory());
	}

	public void addLogActivity(long level, long resourceID, String parameter1, String parameter2, String parameter3,
			String parameter4, String parameter5) {
		addActivity(level, 0, resourceID, new String[] { parameter1, parameter2, parameter3, parameter4, parameter5 },
				null);
	}

	public void addVMLogActivity(long level, long resourceID, String[] parameters, String nodeUUID) {
		addActivity(level, 0, resourceID, parameters, nodeUUID);
	}

	public void addVMLogActivityWithJobID(long level, long jobID, long resourceID, String[] parameters,
			String nodeUUID) {
		addActivity(level, jobID, resourceID, parameters, nodeUUID);
	}

	public void addLogActivityWithDetailsEx(JActLogDetails details, long resourceID, String[] parameters) {
		addActivity(details.getLogLevel(), details.getJobID(), resourceID, parameters, details.getAgentNodeID());
	}

	private void addActivity(long level, long jobID, long resourceID, String[] parameters, String nodeUUID) {
		StringBuilder text = new StringBuilder();
		for (String parameter : parameters) {
			if (parameter != null && !parameter.isEmpty()) {
				text.append(text.length() > 0 ? " " : "").append(parameter);
			}
		}
		JActivityLog entry = new JActivityLog();
		entry.setLevel(level);
		entry.setJobID(jobID);
		entry.setTime(System.currentTimeMillis());
		entry.setMessage(text.toString());
		entry.setNodeUUID(nodeUUID);
		activityLogs.add(entry);
		append(log("ActivityLog.log"), String.format("%tF %<tT level=%d id=%d %s%s%s", new Date(), level, resourceID,
				jobID == 0 ? "" : "job=" + jobID + " ", nodeUUID == null ? "" : "node=" + nodeUUID + " ", text).trim());
	}

	public JActivityLogResult getVMJobActivityLogs(long jobID, int start, int count, String nodeUUID) {
		List<JActivityLog> logs = new ArrayList<JActivityLog>();
		synchronized (activityLogs) {
			for (JActivityLog entry : activityLogs) {
				if (entry.getJobID() == jobID && (nodeUUID == null || nodeUUID.equals(entry.getNodeUUID()))) {
					logs.add(entry);
				}
			}
		}
		JActivityLogResult result = new JActivityLogResult();
		result.setTotalCount(logs.size());
		result.setLogs(new ArrayList<JActivityLog>(logs.subList(Math.min(start, logs.size()),
				Math.min(start + count, logs.size()))));
		return result;
	}

	/**
	 * A reversible transform: the text's bytes reversed, in Base64.
	 */
	public String encrypt(String text) {
		if (text == null) {
			return null;
		}
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		byte[] reversed = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			reversed[i] = bytes[bytes.length - 1 - i];
		}
		return Base64.getEncoder().encodeToString(reversed);
	}

	public String decrypt(String text) {
		if (text == null) {
			return null;
		}
		byte[] reversed = Base64.getDecoder().decode(text);
		byte[] bytes = new byte[reversed.length];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = reversed[reversed.length - 1 - i];
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}

	public List<String> getD2DIPList() {
		List<String> ips = new ArrayList<String>();
		try {
			ips.add(InetAddress.getLocalHost().getHostAddress());
		} catch (UnknownHostException e) {
			ips.add(InetAddress.getLoopbackAddress().getHostAddress());
		}
		return ips;
	}

	/**
	 * Always refuses: no licence is ever granted.
	 */
	public LicInfo getLicInfo() {
		LicInfo info = new LicInfo();
		info.setDwLicense(0);
		return info;
	}

	public JProtectionInfo[] GetProtectionInformation(String destination, String domain, String userName,
			String password) {
		Map<String, JProtectionInfo> byType = new HashMap<String, JProtectionInfo>();
		for (Properties session : sessions(destination)) {
			String type = Integer.parseInt(session.getProperty("jobMethod")) == 0 ? "full" : "incremental";
			JProtectionInfo info = byType.get(type);
			if (info == null) {
				info = new JProtectionInfo();
				info.setType(type);
				info.setSize("0");
				byType.put(type, info);
			}
			info.setCount(info.getCount() + 1);
			info.setSize(String.valueOf(Long.parseLong(info.getSize()) + Long.parseLong(session.getProperty("size"))));
			info.setLastBackupTime(session.getProperty("time"));
		}
		return byType.values().toArray(new JProtectionInfo[0]);
	}

	public JBackupInfo[] getRecentBackupsByServerTime(String destination, String domain, String userName,
			String password, int backupType, int backupStatus, Date from, Date to, String nodeUUID) {
		List<JBackupInfo> infos = new ArrayList<JBackupInfo>();
		for (Properties session : sessions(destination)) {
			long time = Long.parseLong(session.getProperty("time"));
			if ((backupType < 0 || Integer.parseInt(session.getProperty("jobMethod")) == backupType)
					&& (backupStatus < 0 || backupStatus == 1) && (from == null || time >= from.getTime())
					&& (to == null || time <= to.getTime())
					&& (nodeUUID == null || nodeUUID.equals(session.getProperty("node")))) {
				infos.add(backupInfo(session));
			}
		}
		return infos.toArray(new JBackupInfo[0]);
	}

	public JBackupInfoSummary GetBackupInfoSummary(String destination, String domain, String userName, String password,
			boolean detail, String nodeUUID) {
		List<JBackupInfo> infos = new ArrayList<JBackupInfo>();
		for (Properties session : sessions(destination)) {
			infos.add(0, backupInfo(session));
		}
		JBackupInfoSummary summary = new JBackupInfoSummary();
		summary.setBackupInfoList(infos);
		summary.setDestinationCapacity(String.valueOf(destination == null ? 0 : new File(destination).getFreeSpace()));
		return summary;
	}

	public JRestorePoint[] getRestorePoints(String destination, String domain, String userName, String password,
			Date begin, Date end, boolean detail) {
		List<JRestorePoint> points = new ArrayList<JRestorePoint>();
		for (Properties session : sessions(destination)) {
			long time = Long.parseLong(session.getProperty("time"));
			if ((begin == null || time >= begin.getTime()) && (end == null || time <= end.getTime())) {
				JRestorePoint point = new JRestorePoint();
				point.setSessionID(session.getProperty("session"));
				point.setDate(format("yyyy-MM-dd", time));
				point.setTime(format("HH:mm:ss", time));
				point.setBackupType(session.getProperty("jobMethod"));
				point.setBackupStatus("1");
				point.setDataSize(session.getProperty("size"));
				point.setDwBKAdvSchFlag(Long.parseLong(session.getProperty("period")));
				points.add(point);
			}
		}
		return points.toArray(new JRestorePoint[0]);
	}

	private static JBackupInfo backupInfo(Properties session) {
		long time = Long.parseLong(session.getProperty("time"));
		JBackupInfo info = new JBackupInfo();
		info.setDate(format("yyyy-MM-dd", time));
		info.setTime(format("HH:mm:ss", time));
		info.setType(session.getProperty("jobMethod"));
		info.setStatus("FINISHED");
		info.setSize(session.getProperty("size"));
		return info;
	}

	private static String format(String pattern, long time) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(time));
	}

	/**
	 * The sessions recorded at the destination, oldest first.
	 */
	private static List<Properties> sessions(String destination) {
		List<Properties> result = new ArrayList<Properties>();
		File[] folders = destination == null ? null
				: new File(destination).listFiles((dir, name) -> name.matches("S\\d{10}"));
		if (folders == null) {
			return result;
		}
		java.util.Arrays.sort(folders);
		for (File folder : folders) {
			Properties session = new Properties();
			try (InputStream in = new FileInputStream(new File(folder, "session.properties"))) {
				session.load(in);
			} catch (IOException e) {
				continue;
			}
			session.setProperty("session", folder.getName());
			for (String key : new String[] { "jobMethod", "period", "size", "time" }) {
				session.putIfAbsent(key, "0");
			}
			result.add(session);
		}
		return result;
	}

	public long NetConn(String userName, String password, String path) {
		return path != null && new File(path).exists() ? 0 : 53;
	}

	public long disconnectRemotePath(String path, String domain, String userName, String password, boolean force) {
		return 0;
	}

	public String getSessPwdFromKeyMgmtBySessNum(long sessionNumber, String sessionPath) {
		return "";
	}

	public long validateDestUser(String destination, String domain, String userName, String password)
			throws ServiceException {
		File folder = destination == null ? null : new File(destination);
		if (folder == null || !(folder.isDirectory() || (folder.getParentFile() != null && folder.getParentFile().isDirectory()))) {
			throw new ServiceException("Cannot reach " + destination, FlashServiceErrorCode.Common_ErrorOccursInService);
		}
		return 0;
	}

	public long initCopyDestination(String destination, String domain, String userName, String password)
			throws ServiceException {
		if (destination == null || !(new File(destination).isDirectory() || new File(destination).mkdirs())) {
			throw new ServiceException("Cannot make " + destination, FlashServiceErrorCode.Common_ErrorOccursInService);
		}
		return 0;
	}

	public long enabledScheduledExportExtend(boolean enabled, String nodeUUID, int type) {
		exportEnabled.put(type + ":" + nodeUUID, enabled);
		return 0;
	}

	public long addSucceedBackupNumExtend(String nodeUUID, int type) {
		succeedBackups.merge(type + ":" + nodeUUID, 1, Integer::sum);
		return 0;
	}

	/**
	 * True, and the count starts again, once the node has made interval backups since its last
	 * copy.
	 */
	public boolean checkScheduledExportIntervalExtend(int interval, String nodeUUID, int type) {
		String key = type + ":" + nodeUUID;
		if (!exportEnabled.getOrDefault(key, false) || succeedBackups.getOrDefault(key, 0) < Math.max(interval, 1)) {
			return false;
		}
		succeedBackups.put(key, 0);
		return true;
	}

	/**
	 * 0 for a bucket name of 3 to 63 lower-case letters, digits, dots and dashes; 415 otherwise.
	 */
	public long verifyBucketName(ArchiveCloudDestInfo cloudInfo) {
		String name = cloudInfo == null ? null : cloudInfo.getcloudBucketName();
		return name != null && name.matches("[a-z0-9.-]{3,63}") ? 0 : 415;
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

	private static String nvl(String text) {
		return text == null ? "" : text;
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
