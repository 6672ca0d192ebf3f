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
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import javax.xml.bind.DataBindingException;
import javax.xml.bind.JAXB;

import com.ca.arcflash.common.CommonUtil;
import com.ca.arcflash.failover.model.ADRConfigure;
import com.ca.arcflash.failover.model.BackupInfo;
import com.ca.arcflash.failover.model.Disk;
import com.ca.arcflash.failover.model.ServerInfo;
import com.ca.arcflash.instantvm.InstantVMConfig;
import com.ca.arcflash.instantvm.InstantVMNode;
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
import com.ca.arcflash.instantvm.PrecheckCriteria;
import com.ca.arcflash.instantvm.TestMethod;
import com.ca.arcflash.instantvm.SARJobScript.AssuredRecoveryTestResult;
import com.ca.arcflash.instantvm.SARJobScript.AssuredRecoveryTestResultCollection;
import com.ca.arcflash.instantvm.SARJobScript.TestMethodResult;
import com.ca.arcflash.jni.common.JJobHistory;
import com.ca.arcflash.webservice.data.activitylog.ActivityLog;
import com.ca.arcflash.webservice.data.activitylog.ActivityLogResult;
import com.ca.arcflash.webservice.jni.model.JIVMJobStatus;
import com.ca.arcflash.webservice.jni.model.JJobScript;
import com.ca.arcflash.webservice.service.ServiceException;
import com.ca.arcflash.webservice.service.ServiceContext;
import com.ca.ha.webservice.jni.CloudDriverInjectionRequest;

/**
 * Stand-in for the native backup engine (JNI). Job ids come from a counter; the activity log and
 * the job history are lines in Logs/ActivityLog.log and Logs/JobHistory.log under the data
 * folder; a backup records a recovery point as a session folder under the destination, with its
 * facts in session.properties and the machine's configuration and backup information, and leaves
 * a job monitor at its end phase (32) that the service's monitor reads; a file-share backup fails
 * (status 3) when its source folder does not exist, an Office 365 backup when it names no account.
 * An instant VM runs its test through the phases and writes its result into the session folder.
 * Hyper-V servers are in-memory VM lists that a test or the starting program fills; the licence
 * component refuses every licence. Instant VM jobs, the job history rows and the activity log are
 * kept in memory so the service's queries read back what it wrote; scripts are written to files,
 * shares connect when their folder exists, and encrypt / decrypt are a reversible transform. A
 * destination that is the administrative share of an agent the peer stand-ins hold is read at
 * that agent's path on this machine. Whether a node's copies are on is kept in its
 * <node>.SHExportCfg.ini in the copy settings folder.
 */
public class NativeFacadeImpl implements NativeFacade {

	private static final AtomicLong jobIDs = new AtomicLong();
	private static final List<JActivityLog> activityLogs = Collections.synchronizedList(new ArrayList<JActivityLog>());
	private static final Map<Long, JJobMonitor> jobMonitors = new ConcurrentHashMap<Long, JJobMonitor>();
	private static final Map<Long, Long> throttlings = new ConcurrentHashMap<Long, Long>();
	private static final Map<String, Integer> succeedBackups = new ConcurrentHashMap<String, Integer>();

	private static final Map<String, String[]> hypervServers = new ConcurrentHashMap<String, String[]>();
	private static final Map<String, Map<String, String>> hypervVMs = new ConcurrentHashMap<String, Map<String, String>>();
	private static final Map<Long, String> hypervHandles = new ConcurrentHashMap<Long, String>();
	/**
	 * Instant VM jobs by job uuid: phase and whether the agent runs (1) or not (0).
	 */
	private static final Map<String, long[]> ivmJobs = new ConcurrentHashMap<String, long[]>();
	private static final Map<Long, JJobHistory> jobHistory = new ConcurrentHashMap<Long, JJobHistory>();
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

	private static volatile boolean backupThrows;

	/**
	 * Whether the backup call fails with an exception, as the engine's does when it cannot take
	 * the job.
	 */
	public static void setBackupThrows(boolean fails) {
		backupThrows = fails;
	}

	/**
	 * One backup at a time, as the engine numbers the sessions at a destination in order.
	 */
	public long backup(JJobScript jobScript) {
		if (backupThrows) {
			throw new IllegalStateException("The engine cannot take backup job " + jobScript.getUlJobID());
		}
		synchronized (NativeFacadeImpl.class) {
			return runBackup(jobScript);
		}
	}

	private long runBackup(JJobScript jobScript) {
		String dest = jobScript.getPwszDestPath();
		long status = sourceMissing(jobScript) ? 3 : isSubJob(jobScript) ? 10 : 1;
		long ret = 1;
		if (dest != null && !dest.isEmpty()) {
			File folder = new File(dest);
			folder.mkdirs();
			if (status == 3) {
				ret = 0;
			} else {
				// The next number after the highest session there.
				long last = 0;
				String[] sessions = folder.list((dir, name) -> name.matches("S\\d{10}"));
				for (String name : sessions == null ? new String[0] : sessions) {
					last = Math.max(last, Long.parseLong(name.substring(1)));
				}
				File session = new File(folder, String.format("S%010d", last + 1));
				if (session.mkdirs()) {
					ret = append(new File(session, "session.properties"), "jobID=" + jobScript.getUlJobID()
							+ "\njobType=" + jobScript.getUsJobType() + "\njobMethod=" + jobScript.getUsJobMethod()
							+ "\ntime=" + System.currentTimeMillis() + "\nnode=" + nvl(jobScript.getVmInstanceUUID())
							+ "\nperiodRetentionFlag=" + jobScript.getPeriodRetentionFlag() + "\nsource="
							+ nvl(jobScript.getPwszSrcPath()).replace("\\", "\\\\") + "\nsize=4096"
							+ "\nsessionGuid=" + UUID.randomUUID().toString().toUpperCase()) && writeMachine(session, jobScript)
									? 0 : 1;
					if (ret == 0 && isSubJob(jobScript) && !keepItems(session, jobScript)) {
						ret = 1;
					}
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
				ret == 0 && status != 3 ? "finished" : "failed"));
		return ret;
	}

	/**
	 * File-share (91) and Office 365 (90) backups are sub jobs of their plan's job, which finish
	 * in status 10.
	 */
	private static boolean isSubJob(JJobScript jobScript) {
		return jobScript.getUsJobType() == 91 || jobScript.getUsJobType() == 90;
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

	private static volatile long copyMillis;

	/**
	 * How long a copy (or a restore) runs before it copies and ends.
	 */
	public static void setCopyMillis(long millis) {
		copyMillis = millis;
	}

	/**
	 * In the background, the job's monitor runs (phase 1) for the copy time; then the session
	 * folder at the source path is copied into the destination path (or uploaded to the cloud
	 * destination) and the monitor is left at its end phase, finished (1) or failed (3): failed
	 * when the script names no session.
	 */
	public long copy(final JJobScript jobScript) {
		return runInBackground(jobScript, "copy", () -> {
			if (jobScript.getPwszSrcPath() == null) {
				throw new IOException("no session to copy");
			}
			Path source = new File(jobScript.getPwszSrcPath()).toPath();
			if (jobScript.getCloudInfo() != null) {
				uploadSession(source, jobScript.getCloudInfo(), jobScript.getVmInstanceUUID());
			} else {
				copyTree(source, new File(jobScript.getPwszDestPath(), source.getFileName().toString()).toPath());
			}
		});
	}

	private interface Work {
		void run() throws Exception;
	}

	/**
	 * Starts the job's monitor (phase 1) and, in the background after the copy time, does the
	 * work; the monitor then ends (phase 32), finished (1) or, when the work failed, failed (3).
	 */
	private long runInBackground(final JJobScript jobScript, String name, final Work work) {
		final JJobMonitor monitor = new JJobMonitor();
		monitor.setUlJobID(jobScript.getUlJobID());
		monitor.setUlJobType(jobScript.getUsJobType());
		monitor.setUlJobPhase(1);
		monitor.setUlBackupStartTime(System.currentTimeMillis());
		monitor.setVmInstanceUUID(jobScript.getVmInstanceUUID());
		jobMonitors.put(jobScript.getUlJobID(), monitor);
		Thread thread = new Thread("Native " + name + " of job " + jobScript.getUlJobID()) {
			@Override
			public void run() {
				long status = 1;
				try {
					Thread.sleep(copyMillis);
					work.run();
				} catch (Exception e) {
					status = 3;
				}
				monitor.setUlJobStatus(status);
				monitor.setUlJobPhase(32);
				jobMonitors.put(jobScript.getUlJobID(), monitor);
			}
		};
		thread.setDaemon(true);
		thread.start();
		return 0;
	}

	/**
	 * The copy is submitted when the newest session at the session path is not at the
	 * destination (or in the cloud destination's bucket) yet; the job is given that session's
	 * number.
	 */
	public void CanCopyJobBeSubmitted(CopyJob job) {
		List<Properties> found = sessions(job.getSessionPath());
		String newest = found.isEmpty() ? null : found.get(found.size() - 1).getProperty("session");
		job.setSubmitCopy(newest != null && (job.getCloudInfo() != null
				? !inBucket(job.getCloudInfo(), job.getVmInstanceUUID(), newest)
				: job.getDestinationPath() != null && !new File(job.getDestinationPath(), newest).exists()));
		if (newest != null) {
			job.setSessionNumber(Integer.parseInt(newest.substring(1)));
		}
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

	/**
	 * Null when the destination cannot be read.
	 */
	public JRestorePoint[] getRestorePoints(String destination, String domain, String userName, String password,
			Date begin, Date end, boolean detail) {
		if (destination == null || !new File(localPath(destination)).isDirectory()) {
			return null;
		}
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
				point.setDwBKAdvSchFlag(Long.parseLong(session.getProperty("periodRetentionFlag")));
				point.setSessionGuid(session.getProperty("sessionGuid"));
				point.setEncryptType(Long.parseLong(session.getProperty("encryptType", "0")));
				point.setEncryptPasswordHash(session.getProperty("encryptPasswordHash"));
				point.setArOverallTestResult(Long.parseLong(session.getProperty("arOverallTestResult", "2")));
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
				: new File(localPath(destination)).listFiles((dir, name) -> name.matches("S\\d{10}"));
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
			for (String key : new String[] { "jobMethod", "periodRetentionFlag", "size", "time" }) {
				session.putIfAbsent(key, "0");
			}
			result.add(session);
		}
		return result;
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

	/**
	 * The node's copy settings file, which keeps whether its copies are on, in the copy settings
	 * folder of its kind (1 file share, 2 Office 365).
	 */
	private static File exportConfigFile(String nodeUUID, int type) {
		String folder = type == 2 ? ServiceContext.getInstance().getOffice365ScheduleExportConfigurationFolderPath()
				: ServiceContext.getInstance().getCifsScheduleExportConfigurationFolderPath();
		return new File(folder, nodeUUID + ".SHExportCfg.ini");
	}

	public long enabledScheduledExportExtend(boolean enabled, String nodeUUID, int type) {
		File file = exportConfigFile(nodeUUID, type);
		file.getParentFile().mkdirs();
		try {
			Files.write(file.toPath(),
					("[ScheduledExport]\r\nEnabled=" + (enabled ? 1 : 0) + "\r\n").getBytes(StandardCharsets.US_ASCII));
		} catch (IOException e) {
			return 1;
		}
		return 0;
	}

	private static boolean isExportEnabled(String nodeUUID, int type) {
		try {
			return Files.readAllLines(exportConfigFile(nodeUUID, type).toPath()).contains("Enabled=1");
		} catch (IOException e) {
			return false;
		}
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
		if (!isExportEnabled(nodeUUID, type) || succeedBackups.getOrDefault(key, 0) < Math.max(interval, 1)) {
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

	/**
	 * The Hyper-V server the handle is connected to.
	 */
	public static String getHyperVServerOfHandle(long handle) throws ServiceException {
		return hypervServer(handle);
	}

	/**
	 * The stand-in plays a 64-bit Windows server: the folder for the VM files must exist and be
	 * writable.
	 */
	public long isInstantVMProxyMeetRequirement(PreCheckInstantVMProxyModel model, ArrayList<?> warnings,
			StringBuilder errMsg) {
		PrecheckCriteria criteria = model.precheckCriteria;
		long asked = criteria.getBitMask();
		File folder = model.vmConfigPath == null || model.vmConfigPath.isEmpty() ? null : new File(model.vmConfigPath);
		criteria.setWindowsServerCapable(true);
		criteria.setWindowsClientOrServerCapable(true);
		criteria.setPathValid(folder != null && folder.isDirectory());
		criteria.setFileSystemValid(criteria.isPathValid() && folder.canWrite());
		if ((asked & PrecheckCriteria.PATH_VALID) != 0 && !criteria.isPathValid()) {
			errMsg.append("The folder ").append(model.vmConfigPath).append(" for the VM files does not exist.");
			return 1;
		}
		if ((asked & PrecheckCriteria.FILE_SYSTEM_VALID) != 0 && !criteria.isFileSystemValid()) {
			errMsg.append("The folder ").append(model.vmConfigPath).append(" for the VM files cannot be written.");
			return 1;
		}
		return 0;
	}

	/**
	 * The job (named by its script's file name; the engine takes "\\" as a separator too) runs
	 * its test VM through the phases and returns when the test ends: see runInstantVM.
	 */
	public long startInstantVM(String xmlPath, long restartFlag, String nodeUUID, String nodeName, String sessionNum,
			int jobType, long jobID, long processPID) {
		if (!new File(xmlPath).isFile()) {
			return 1;
		}
		String name = xmlPath.substring(Math.max(xmlPath.lastIndexOf('\\'), xmlPath.lastIndexOf('/')) + 1);
		long[] job = new long[] { 1, 1 };
		ivmJobs.put(name.substring(0, name.length() - ".xml".length()).toUpperCase(), job);
		append(log("JobHistory.log"), String.format("%tF %<tT jobID=%d jobType=%d instant VM of node %s session %s started",
				new Date(), jobID, jobType, nodeName, sessionNum));
		runInstantVM(xmlPath, job, jobID);
		return 0;
	}

	public long stopInstantVM(String jobUUID, String nodeUUID, String nodeName, String sessionNum, long jobID,
			int jobType, boolean powerOff, boolean removeVM) {
		long[] job = ivmJobs.get(jobUUID.toUpperCase());
		if (job == null) {
			return 1;
		}
		synchronized (job) {
			job[0] = 14;
			job[1] = 0;
		}
		return 0;
	}

	public long getInstantVMJobStatus(JIVMJobStatus status) {
		long[] job = ivmJobs.get(String.valueOf(status.getIvmJobUUID()).toUpperCase());
		if (job == null) {
			return 1;
		}
		status.setARJobPhase(job[0]);
		status.setAgentExist(job[1] != 0);
		return 0;
	}

	public boolean isIVMAgentExist(String jobUUID) {
		long[] job = ivmJobs.get(jobUUID.toUpperCase());
		return job != null && job[1] != 0;
	}

	public void CleanShareMemory(String jobUUID) {
		ivmJobs.remove(jobUUID.toUpperCase());
	}

	public boolean isHyperVVmExist(String vmUUID, long handle) {
		try {
			return GetHyperVVmList(handle).containsKey(vmUUID);
		} catch (ServiceException e) {
			return false;
		}
	}

	public void writeAssuredRecoveryRTA(String sessionPath, long jobID, long rtaInSecond) {
		append(new File(sessionFolder(sessionPath), "session.properties"), "arJobID=" + jobID + "\narRTA=" + rtaInSecond);
	}

	/**
	 * A new row starts now; the row is also a line in Logs/JobHistory.log.
	 */
	public void updateJobHistory(JJobHistory history) {
		JJobHistory row = new JJobHistory();
		row.setJobId(history.getJobId());
		row.setJobType(history.getJobType());
		row.setTargetDatastoreUUID(history.getTargetDatastoreUUID());
		row.setTargetUUID(history.getTargetUUID());
		row.setJobDisposeNodeUUID(history.getJobDisposeNodeUUID());
		row.setJobDisposeNode(history.getJobDisposeNode());
		row.setPlanUUID(history.getPlanUUID());
		JJobHistory old = jobHistory.get(history.getJobId());
		row.setJobUTCStartTime(old != null ? old.getJobUTCStartTime() : historyTime());
		row.setJobUTCEndTime(old != null ? old.getJobUTCEndTime() : null);
		jobHistory.put(history.getJobId(), row);
		append(log("JobHistory.log"), String.format("%tF %<tT jobID=%d jobType=%d node=%s plan=%s status=started",
				new Date(), row.getJobId(), row.getJobType(), row.getJobDisposeNodeUUID(), row.getPlanUUID()));
	}

	public int getOneJobHistory(long jobID, JJobHistory out) {
		JJobHistory row = jobHistory.get(jobID);
		if (row == null) {
			return 1;
		}
		out.setJobId(row.getJobId());
		out.setJobType(row.getJobType());
		out.setTargetDatastoreUUID(row.getTargetDatastoreUUID());
		out.setTargetUUID(row.getTargetUUID());
		out.setJobDisposeNodeUUID(row.getJobDisposeNodeUUID());
		out.setJobDisposeNode(row.getJobDisposeNode());
		out.setPlanUUID(row.getPlanUUID());
		out.setJobUTCStartTime(row.getJobUTCStartTime());
		out.setJobUTCEndTime(row.getJobUTCEndTime());
		return 0;
	}

	public void markD2DJobEnd(long jobID, long status, Object reserved) {
		JJobHistory row = jobHistory.get(jobID);
		if (row != null) {
			row.setJobUTCEndTime(historyTime());
		}
		append(log("JobHistory.log"), String.format("%tF %<tT jobID=%d status=%d", new Date(), jobID, status));
	}

	private static String historyTime() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}

	public void addLogActivityWithDetailsEx(JActLogDetails details, long resourceID, String[] messages) {
		addActivity(details.getLogLevel(), details.getJobID(), resourceID,
				messages.length > 0 ? new String[] { messages[0] } : new String[0], details.getAgentNodeID());
	}

	public ActivityLogResult getJobActivityLog(long jobID, String nodeUUID) {
		ActivityLogResult result = new ActivityLogResult();
		for (JActivityLog line : getVMJobActivityLogs(jobID, 0, Integer.MAX_VALUE, null).getLogs()) {
			if (String.valueOf(line.getNodeUUID()).equalsIgnoreCase(nodeUUID)) {
				ActivityLog entry = new ActivityLog();
				entry.setTime(new Date(line.getTime()));
				entry.setLevel(line.getLevel());
				entry.setJobID(line.getJobID());
				entry.setMessage(line.getMessage());
				result.getLogs().add(entry);
			}
		}
		result.setTotalCount(result.getLogs().size());
		return result;
	}

	public void writeScriptByLock(String lockName, String path, String content) throws ServiceException {
		synchronized (lockName.intern()) {
			try {
				Files.write(new File(path).toPath(), content.getBytes(StandardCharsets.UTF_8));
			} catch (IOException e) {
				throw new ServiceException("Cannot write " + path + ": " + e.getMessage(),
						FlashServiceErrorCode.Common_ErrorOccursInService);
			}
		}
	}

	public String readScriptByLock(String lockName, String path) throws ServiceException {
		synchronized (lockName.intern()) {
			try {
				return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
			} catch (IOException e) {
				throw new ServiceException("Cannot read " + path + ": " + e.getMessage(),
						FlashServiceErrorCode.Common_ErrorOccursInService);
			}
		}
	}

	/**
	 * A share connects when its folder exists.
	 */
	public long NetConn(String userName, String password, String path) {
		return path != null && new File(path).isDirectory() ? 0 : 1;
	}

	public void disconnectRemotePath(String path, String domain, String userName, String password, boolean force) {
	}

	public String EncryptDNSPassword(String text) {
		return encrypt(text);
	}

	public String DecryptDNSPassword(String text) {
		return decrypt(text);
	}

	/**
	 * Base64 of the text, so that decrypt gives it back.
	 */
	public String encrypt(String text) {
		return text == null ? null : Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	public String decrypt(String text) {
		if (text == null) {
			return null;
		}
		try {
			return new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return text;
		}
	}

	public LICENSEDSTATUS checkInstantVMLicense(String nodeName, boolean allowTrial) {
		return LICENSEDSTATUS.UNLICENSED;
	}

	/**
	 * The machine the engine backs up: a 64-bit Windows server with BIOS firmware and one disk.
	 */
	private static final Object[] machine = { "Windows Server 2016", "10.0", false, 64L << 30 };

	/**
	 * Writes the machine configuration (AdrConfigure.xml: its disk, signature 1A2B3C4D, holds the
	 * system and boot volume C:), the backup information (BackupInfo.XML) and the disk's data
	 * (disk<signature>.D2D) of the session.
	 */
	private static boolean writeMachine(File session, JJobScript jobScript) {
		ServerInfo server = new ServerInfo();
		server.setOs((String) machine[0]);
		server.setName(com.ca.arcflash.webservice.common.HostNameUtil.getLocalHostName());
		BackupInfo info = new BackupInfo();
		info.setServerInfo(server);
		info.setDate(String.format("%tF", new Date()));
		info.setTime(String.format("%tT", new Date()));
		info.setBackupType(jobScript.getUsJobMethod() == 0 ? "Full" : jobScript.getUsJobMethod() == 1 ? "Incremental" : "Verify");
		ADRConfigure adr = new ADRConfigure();
		adr.setOSVersion((String) machine[1]);
		adr.setUEFI((Boolean) machine[2]);
		Disk disk = new Disk();
		disk.setSize((Long) machine[3]);
		disk.setSignature("1A2B3C4D");
		disk.setPartitionType("0");
		disk.setBootVolume(true);
		disk.setSystemVolume(true);
		adr.getDisks().add(disk);
		com.ca.arcflash.failover.model.Volume c = new com.ca.arcflash.failover.model.Volume();
		c.setGuidPath("\\\\?\\Volume{6d3a1c2e-0000-0000-0000-100000000000}\\");
		c.setDriveLetter("C:");
		c.setDiskSignature(disk.getSignature());
		c.setVolumeId("1");
		c.setPartitionOffset(1048576);
		c.setWindowsSystemRootDirectory("C:\\Windows");
		adr.setBootvolume(c);
		adr.setSystemVolume(c);
		try {
			Files.write(new File(session, "disk" + disk.getSignature() + ".D2D").toPath(),
					("disk 0 at " + session.getName()).getBytes(StandardCharsets.UTF_8));
			JAXB.marshal(info, new File(session, "BackupInfo.XML"));
			JAXB.marshal(adr, new File(session, "AdrConfigure.xml"));
			return true;
		} catch (DataBindingException | IOException e) {
			return false;
		}
	}

	private static final long[] IVM_PHASES = { 1, 2, 4, 6, 7, 11, 13 };
	private static volatile long ivmPhaseMillis = 100;
	private static volatile boolean ivmFails;
	private static volatile long ivmRtoSeconds;

	/**
	 * How long each phase of a test VM lasts, whether the tests fail, and the recovery time
	 * objective the results are measured against (0: none).
	 */
	public static void setInstantVMRun(long phaseMillis, boolean fail, long rtoSeconds) {
		ivmPhaseMillis = phaseMillis;
		ivmFails = fail;
		ivmRtoSeconds = rtoSeconds;
	}

	/**
	 * Runs the test VM through its phases until it ends in 12 (finished) or 15 (failed), or is
	 * stopped (14). A test that ends adds its result to AssuredRecoveryResult.xml in the session
	 * folder and marks the session tested (arOverallTestResult 1 passed, 3 failed).
	 */
	private static void runInstantVM(String xmlPath, long[] job, long jobID) {
		long start = System.currentTimeMillis();
		try {
			for (long phase : IVM_PHASES) {
				synchronized (job) {
					if (job[0] == 14) {
						return;
					}
					job[0] = phase;
				}
				Thread.sleep(ivmPhaseMillis);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		boolean failed = ivmFails;
		synchronized (job) {
			if (job[0] == 14) {
				return;
			}
			job[0] = failed ? 15 : 12;
			job[1] = 0;
		}
		long seconds = (System.currentTimeMillis() - start) / 1000;
		InstantVMConfig config = JAXB.unmarshal(new File(xmlPath), InstantVMConfig.class);
		InstantVMNode node = config.getInstantVMNodes().get(0);
		File session = new File(localPath(node.getSessionInfo().getBackupDestination()), node.getSessionInfo().getSessionNum());
		AssuredRecoveryTestResult result = new AssuredRecoveryTestResult();
		result.setNodeName(node.getNodeName());
		result.setNodeUUID(node.getNodeUUID());
		result.setArTestServer(config.getProxyHostname());
		result.setSessionNumber(node.getSessionInfo().getSessionNum());
		result.setSessionUUID(node.getSessionInfo().getSessionUUID());
		result.setJobID(jobID);
		for (TestMethod method : node.getTestMethods()) {
			TestMethodResult methodResult = new TestMethodResult();
			methodResult.setMethodName(method.getTestMethod() == 0 ? "IVM" : "IVHD");
			result.getTestMethod().add(methodResult);
		}
		result.setRecoveryTimeObjectiveInSecond(String.valueOf(ivmRtoSeconds));
		result.setRecoveryTimeActualInSecond(String.valueOf(seconds));
		result.setExceedRTO(ivmRtoSeconds > 0 && seconds >= ivmRtoSeconds);
		result.setVerifyTime(String.format("%tF %<tT", new Date()));
		result.setVerifyStatus(failed ? 0 : 1);
		File resultFile = new File(session, "AssuredRecoveryResult.xml");
		synchronized (NativeFacadeImpl.class) {
			AssuredRecoveryTestResultCollection results = resultFile.isFile()
					? JAXB.unmarshal(resultFile, AssuredRecoveryTestResultCollection.class)
					: new AssuredRecoveryTestResultCollection();
			results.getAssuredRecoveryTestResultCollection().add(result);
			JAXB.marshal(results, resultFile);
		}
		append(new File(session, "session.properties"), "arOverallTestResult=" + (failed ? 3 : 1));
	}

	/**
	 * The session folder of the engine's path <destination>\VStore\<session>\: the session's
	 * folder under the destination, where the backup recorded it.
	 */
	private static File sessionFolder(String path) {
		String trimmed = path.endsWith("\\") ? path.substring(0, path.length() - 1) : path;
		int vstore = trimmed.lastIndexOf("VStore\\");
		String destination = trimmed.substring(0, vstore);
		return new File(localPath(destination.endsWith("\\") ? destination.substring(0, destination.length() - 1) : destination),
				trimmed.substring(vstore + "VStore\\".length()));
	}

	/**
	 * The path on this machine of a destination: an administrative share \\<host>\<path> (with $
	 * for :) of a machine the peer stand-ins hold is that path here; any other path is itself.
	 */
	static String localPath(String destination) {
		java.util.regex.Matcher share = java.util.regex.Pattern.compile("\\\\\\\\([^\\\\]+)\\\\(.*)").matcher(destination);
		return share.matches() && com.ca.arcflash.webservice.WebServiceFactory.isPeer(share.group(1))
				? share.group(2).replace('$', ':') : destination;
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

	// virtual standby to the cloud: what a backup records of the machine, session
	// locks, the cloud disk conversion and the driver injection

	private static final AtomicLong lockHandles = new AtomicLong();
	private static final Map<Long, String> sessionLocks = new ConcurrentHashMap<Long, String>();
	private static final java.util.Set<String> localDiskSignatures = ConcurrentHashMap.newKeySet();
	private static final java.util.List<CloudDriverInjectionRequest> driverInjections = new java.util.concurrent.CopyOnWriteArrayList<CloudDriverInjectionRequest>();

	/**
	 * A disk of this machine (the proxy instance), whose signature then conflicts.
	 */
	public static void addLocalDiskSignature(String signature) {
		localDiskSignatures.add(signature.toUpperCase());
	}

	/**
	 * The driver injections done, oldest first.
	 */
	public static java.util.List<CloudDriverInjectionRequest> getCloudDriverInjections() {
		return driverInjections;
	}

	public long HALockD2DSessions(String sessionRoot, long start, long end, boolean isForRemoteVCM,
			java.util.List<Integer> resultCodes) {
		long handle = lockHandles.incrementAndGet();
		sessionLocks.put(handle, sessionRoot + " " + start + "-" + end);
		resultCodes.add(0);
		return handle;
	}

	public void HAUnlockD2DSessions(long handle) {
		sessionLocks.remove(handle);
	}

	/**
	 * The session locks held, handle to "root start-end".
	 */
	public static Map<Long, String> getSessionLocks() {
		return sessionLocks;
	}

	public void HAUnlockCTF2(long handle) {
	}

	public void DetectAndRemoveObsolteBitmap(String backupDestination, String fromSession, String toSession) {
	}

	public void DeleteSessionBitmap(String backupDestination, String sessionName) {
	}

	public int CheckDiskSignatureConflict(java.util.List<String> diskSignatures) {
		for (String signature : diskSignatures) {
			if (localDiskSignatures.contains(signature.toUpperCase())) {
				return 1;
			}
		}
		return 0;
	}

	public long HAConvertCloudDisks(HyperVRepParameterModel parameters) {
		try {
			for (FileItemModel file : parameters.getCloudRepModel().getFiles()) {
				com.arcserve.cloud.InMemoryCloud.writeDevice(parameters.getCloudRepModel().getCloudInstanceID(),
						file.getFileDestination(), Files.readAllBytes(new File(file.getFilePath()).toPath()));
			}
			return 0;
		} catch (IOException | com.arcserve.cloud.exception.CloudException e) {
			return 1;
		}
	}

	/**
	 * Needs the driver folders of the cloud (for Amazon EC2 the unzipped Ec2Install,
	 * AWSPVDriverSetup and XenPV packages) and the helper script.
	 */
	public long DoCloudDriverInjection(CloudDriverInjectionRequest request) {
		String[] folders = request.getVirtualType() == 3 ? new String[] { "Ec2Install", "AWSPVDriverSetup", "XenPV" }
				: new String[0];
		String driverPath = request.getDriverPath().endsWith("\\") ? request.getDriverPath() : request.getDriverPath() + "\\";
		for (String folder : folders) {
			// the unzipped folder, named as the code names it on this system
			File unzipped = new File(driverPath + folder + "\\").getAbsoluteFile();
			String[] files = unzipped.getParentFile().list((dir, name) -> name.startsWith(unzipped.getName()));
			if (files == null || files.length == 0) {
				return 2;
			}
		}
		if (request.getVmHelperScript() == null || !new File(request.getVmHelperScript()).isFile()) {
			return 3;
		}
		driverInjections.add(request);
		return 0;
	}

	// restore of file-share and Office 365 recovery points: a backup keeps the
	// share's files, or one item for each mailbox, in the session's "items" folder; a restore
	// puts them at its destination

	private static boolean keepItems(File session, JJobScript jobScript) {
		File items = new File(session, "items");
		try {
			if (jobScript.getUsJobType() == 91) {
				copyTree(new File(jobScript.getPwszSrcPath()).toPath(), items.toPath());
			} else {
				items.mkdirs();
				for (String mailbox : jobScript.getMailboxes() == null ? new ArrayList<String>()
						: jobScript.getMailboxes()) {
					Files.write(new File(items, mailbox).toPath(), ("mailbox " + mailbox + " of "
							+ jobScript.getPwszSrcPath()).getBytes(StandardCharsets.UTF_8));
				}
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static void copyTree(Path source, Path target) throws IOException {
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
	}

	/**
	 * As a copy, in the background for the copy time: then the items of the session folder at
	 * the source path are put into the destination path and the monitor ends, finished (1) or
	 * failed (3, as when the session kept no items).
	 */
	public long restore(final JJobScript jobScript) {
		return runInBackground(jobScript, "restore", () -> {
			File items = new File(jobScript.getPwszSrcPath(), "items");
			if (!items.isDirectory()) {
				throw new IOException("no items in " + jobScript.getPwszSrcPath());
			}
			copyTree(items.toPath(), new File(jobScript.getPwszDestPath()).toPath());
		});
	}

	// copy to the cloud: each file of the session folder becomes an object of the
	// cloud destination's bucket, named <node>/<session>/<path in the session>

	private static com.arcserve.cloud.ICloudStorage storage(ArchiveCloudDestInfo cloud)
			throws com.arcserve.cloud.exception.CloudException {
		com.arcserve.cloud.model.CloudCredentials credentials = new com.arcserve.cloud.model.CloudCredentials();
		credentials.setClientID(cloud.getcloudVendorUserName());
		credentials.setClientKey(cloud.getcloudVendorPassword());
		com.arcserve.cloud.ICloudStorage storage = com.arcserve.cloud.CloudProviderFactory.getCloudStorageProviderImpl(
				cloud.getcloudVendorType() != null && cloud.getcloudVendorType() == 0
						? com.arcserve.cloud.model.CloudProvider.AMAZON : com.arcserve.cloud.model.CloudProvider.AZURE);
		storage.connect(credentials, null);
		return storage;
	}

	private static com.arcserve.cloud.request.CloudObjectRequest object(ArchiveCloudDestInfo cloud, String node,
			String name) {
		com.arcserve.cloud.request.CloudObjectRequest request = new com.arcserve.cloud.request.CloudObjectRequest();
		String encoded = cloud.getEncodedCloudBucketName();
		request.setBucketName(encoded == null || encoded.isEmpty() ? cloud.getcloudBucketName() : encoded);
		request.setObjectPrefix(node);
		request.setRemoteName(name);
		return request;
	}

	private static void uploadSession(Path source, ArchiveCloudDestInfo cloud, String node)
			throws IOException, com.arcserve.cloud.exception.CloudException {
		com.arcserve.cloud.ICloudStorage storage = storage(cloud);
		try (Stream<Path> paths = Files.walk(source)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				if (Files.isRegularFile(path)) {
					com.arcserve.cloud.request.CloudObjectRequest request = object(cloud, node,
							source.getFileName() + "/" + source.relativize(path).toString().replace(File.separatorChar, '/'));
					request.setFileName(path.toString());
					storage.uploadFile(request);
				}
			}
		} finally {
			storage.disconnect();
		}
	}

	private static boolean inBucket(ArchiveCloudDestInfo cloud, String node, String session) {
		try {
			com.arcserve.cloud.ICloudStorage storage = storage(cloud);
			try {
				storage.getFile(object(cloud, node, session + "/session.properties")).close();
				return true;
			} finally {
				storage.disconnect();
			}
		} catch (com.arcserve.cloud.exception.CloudException | IOException e) {
			return false;
		}
	}
}
