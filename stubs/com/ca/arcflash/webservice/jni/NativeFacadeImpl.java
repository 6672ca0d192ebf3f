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
import com.ca.ha.webservice.jni.CloudDriverInjectionRequest;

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
				ret = writeMachineFiles(session, jobScript) && append(new File(session, "session.properties"), "jobID="
						+ jobScript.getUlJobID() + "\njobMethod=" + jobScript.getUsJobMethod() + "\ntime="
						+ System.currentTimeMillis() + "\nguid=" + java.util.UUID.randomUUID()) ? 0 : 1;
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

	// virtual standby to the cloud (issue 10): what a backup records of the machine, session
	// locks, the cloud disk conversion and the driver injection

	private static final AtomicLong lockHandles = new AtomicLong();
	private static final Map<Long, String> sessionLocks = new ConcurrentHashMap<Long, String>();
	private static final java.util.Set<String> localDiskSignatures = ConcurrentHashMap.newKeySet();
	private static final java.util.List<CloudDriverInjectionRequest> driverInjections = new java.util.concurrent.CopyOnWriteArrayList<CloudDriverInjectionRequest>();

	/**
	 * The machine the backups are taken of: Windows 6.3 (x64, BIOS) with disk 0 (signature
	 * 1A2B3C4D, 40 GiB) holding the system and boot volume C:, and the data disk 1 (5E6F7A8B,
	 * 100 GiB). Each backup records its configuration (AdrConfigure.xml), backup information
	 * (BackupInfo.XML) and a disk file disk<signature>.D2D a disk.
	 */
	private static boolean writeMachineFiles(File session, JJobScript jobScript) {
		com.ca.arcflash.failover.model.ADRConfigure adr = new com.ca.arcflash.failover.model.ADRConfigure();
		adr.setOSVersion("6.3");
		com.ca.arcflash.failover.model.Volume c = new com.ca.arcflash.failover.model.Volume();
		c.setGuidPath("\\\\?\\Volume{6d3a1c2e-0000-0000-0000-100000000000}\\");
		c.setDriveLetter("C:");
		c.setDiskSignature("1A2B3C4D");
		c.setVolumeId("1");
		c.setPartitionOffset(1048576);
		c.setWindowsSystemRootDirectory("C:\\Windows");
		adr.setBootvolume(c);
		adr.setSystemVolume(c);
		long[][] disks = { { 0x1A2B3C4DL, 40 }, { 0x5E6F7A8BL, 100 } };
		try {
			for (int i = 0; i < disks.length; i++) {
				com.ca.arcflash.failover.model.Disk disk = new com.ca.arcflash.failover.model.Disk();
				disk.setDiskNumber(i);
				disk.setSignature(Long.toHexString(disks[i][0]).toUpperCase());
				disk.setSize(disks[i][1] << 30);
				disk.setPartitionType("0");
				disk.setBootVolume(i == 0);
				disk.setSystemVolume(i == 0);
				adr.getDisks().add(disk);
				Files.write(new File(session, "disk" + disk.getSignature() + ".D2D").toPath(),
						("disk " + i + " at " + session.getName()).getBytes(StandardCharsets.UTF_8));
			}
			javax.xml.bind.JAXB.marshal(adr, new File(session, "AdrConfigure.xml"));
			com.ca.arcflash.failover.model.BackupInfo info = new com.ca.arcflash.failover.model.BackupInfo();
			com.ca.arcflash.failover.model.ServerInfo server = new com.ca.arcflash.failover.model.ServerInfo();
			server.setName(com.ca.arcflash.webservice.common.HostNameUtil.getLocalHostName());
			server.setOs("Windows 6.3");
			info.setServerInfo(server);
			info.setDate(String.format("%tF", new Date()));
			info.setTime(String.format("%tT", new Date()));
			info.setBackupType(jobScript.getUsJobMethod() == 0 ? "Full" : jobScript.getUsJobMethod() == 1 ? "Incremental" : "Verify");
			javax.xml.bind.JAXB.marshal(info, new File(session, "BackupInfo.XML"));
			return true;
		} catch (IOException | javax.xml.bind.DataBindingException e) {
			return false;
		}
	}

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
}
