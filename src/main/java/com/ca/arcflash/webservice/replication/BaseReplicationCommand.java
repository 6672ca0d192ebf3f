package com.ca.arcflash.webservice.replication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import com.ca.arcflash.failover.model.ADRConfigure;
import com.ca.arcflash.failover.model.BackupInfo;
import com.ca.arcflash.ha.utils.HACommon;
import com.ca.arcflash.jobscript.replication.RepJobMonitor;
import com.ca.arcflash.jobscript.replication.ReplicationDestination;
import com.ca.arcflash.jobscript.replication.ReplicationJobScript;
import com.ca.arcflash.webservice.data.restore.RecoveryPoint;
import com.ca.arcflash.webservice.jni.NativeFacade;
import com.ca.arcflash.webservice.jni.WSJNI;
import com.ca.arcflash.webservice.service.BackupService;
import com.ca.arcflash.webservice.service.CommonService;
import com.ca.arcflash.webservice.service.RestoreService;

/**
 * Replicates a node's backup sessions to its standby VM: finds the sessions not replicated yet
 * at the backup destination and hands them to the subclass for the VM's hypervisor or cloud.
 */
public abstract class BaseReplicationCommand implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(BaseReplicationCommand.class);

	/**
	 * Set once the activity log has told that the system and boot volumes are on different
	 * disks.
	 */
	public boolean LogSysBootOnDiffDisk = false;

	protected ReplicationJobScript jobScript;
	private int maxSnapshotCount;
	private boolean smartCopyFlag;
	private String smartCopySynthetizeStart;
	private String smartCopySynthetizeSession;

	/**
	 * One lock for each node, so that the replications of a node run one after the other.
	 */
	private static final Map<String, Object> nodeLocks = new ConcurrentHashMap<String, Object>();

	/**
	 * Runs the replication of the node's job script to its first destination, from the node's
	 * sessions at the backup destination, as a new job of the node's replication job monitor:
	 * 0 done, 1 failed, 2 canceled, -1 nothing to replicate, 6 sessions being merged. A
	 * replication of the node already running is waited for first.
	 */
	public int executeReplication(ReplicationJobScript jobScript, BackupDestinationInfo backupDestinationInfo) {
		// The GUID is lowercased, so different casings of one node share a lock. A null GUID
		// becomes the key "null". Entries are never removed, so each node keeps one lock object.
		synchronized (nodeLocks.computeIfAbsent(String.valueOf(jobScript.getAFGuid()).toLowerCase(), node -> new Object())) {
			return replicate(jobScript, backupDestinationInfo);
		}
	}

	private int replicate(ReplicationJobScript jobScript, BackupDestinationInfo backupDestinationInfo) {
		// Stored here so that helpers reading this.jobScript, such as isVSBWithoutHASupport, see
		// the job now running.
		this.jobScript = jobScript;
		RepJobMonitor jobMonitor = CommonService.getInstance().getRepJobMonitorInternal(jobScript.getAFGuid());
		// Id, cancel flag and start time change together under the monitor's lock, so a reader
		// never sees a new id with an old start time. calculateThroughput measures from this start
		// time.
		synchronized (jobMonitor) {
			jobMonitor.setId(getNativeFacade().getJobID());
			jobMonitor.setCanceled(false);
			jobMonitor.setStartTime(System.currentTimeMillis());
		}
		// Only the first destination is replicated. get(0) throws on an empty list, and
		// validatePlatformDestination is the check that logs that case.
		int result = doReplication(jobScript, jobScript.getReplicationDestination().get(0), backupDestinationInfo);
		log.info("Replication job " + jobMonitor.getId() + " of node " + jobScript.getAFGuid() + " returned " + result);
		return result;
	}

	protected abstract int doReplication(ReplicationJobScript jobScript, ReplicationDestination replicationDestination,
			BackupDestinationInfo backupDestinationInfo);

	/**
	 * The GUIDs of the sessions the standby VM holds.
	 */
	abstract String[] getGuidsOfReplicatedSessions(ReplicationJobScript jobScript) throws Exception;

	protected NativeFacade getNativeFacade() {
		return BackupService.getInstance().getNativeFacade();
	}

	public int getMaxSnapshotCount() {
		return maxSnapshotCount;
	}

	public void setMaxSnapshotCount(int maxSnapshotCount) {
		this.maxSnapshotCount = maxSnapshotCount;
	}

	public boolean isVirtualStandbyCancelled(RepJobMonitor jobMonitor) {
		return jobMonitor.isCanceled();
	}

	public void setJobMonitorSnapshotCount(String afGuid) {
		RepJobMonitor jobMonitor = CommonService.getInstance().getRepJobMonitorInternal(afGuid);
		synchronized (jobMonitor) {
			jobMonitor.setSnapshotCount(getMaxSnapshotCount());
		}
	}

	/**
	 * The bytes a second replicated since the job started: the data of the sessions handed over
	 * less what is left.
	 */
	public void calculateThroughput(RepJobMonitor jobMonitor, String afGuid) {
		synchronized (jobMonitor) {
			// At least 1 ms, so the division below is never by zero.
			long elapsed = Math.max(1, System.currentTimeMillis() - jobMonitor.getStartTime());
			// Example: 600,000,000 bytes selected and 100,000,000 left after 50,000 ms gives
			// 500,000,000 * 1000 / 50,000 = 10,000,000 bytes a second. Math.max(0, ...) keeps the
			// result from going negative. The product overflows long only past about 9.2e15 bytes.
			jobMonitor.setThroughput(Math.max(0, selectedSize - jobMonitor.getToRepSessionsSize()) * 1000 / elapsed);
		}
	}

	/**
	 * Set by getNextSessionsToReplicate to the data size of the sessions it picked. Call
	 * calculateThroughput only after a selection.
	 */
	private long selectedSize;

	/**
	 * The job script must name a destination.
	 */
	public boolean validatePlatformDestination(String afGuid, long jobID, ReplicationJobScript jobScript, Object unused) {
		if (jobScript.getReplicationDestination() == null || jobScript.getReplicationDestination().isEmpty()) {
			// Level 2 makes this an error entry. The resource id is the same one addActivityLog
			// uses.
			HACommon.addActivityLogByAFGuid(2, jobID, 1075445765L, new String[] {
					ReplicationMessage.getResource(ReplicationMessage.REPLICATION_RET_MSG, "no replication destination") },
					afGuid);
			return false;
		}
		return true;
	}

	public BaseReplicationJobContext getJobContext(long jobID) {
		BaseReplicationJobContext context = new BaseReplicationJobContext();
		context.setJobID(jobID);
		return context;
	}

	public void addActivityLog(String afGuid, long level, String key) {
		// The id of the node's current job as replicate set it. Before any replication, it is
		// whatever the monitor holds.
		long jobID = CommonService.getInstance().getRepJobMonitorInternal(afGuid).getId();
		HACommon.addActivityLogByAFGuid(level, jobID, 1075445765L, new String[] { ReplicationMessage.getResource(key) },
				afGuid);
	}

	public boolean isVSBWithoutHASupport() {
		return ManualConversionUtility.isVSBWithoutHASupport(jobScript);
	}

	/**
	 * True when the sessions cannot be locked because they are being merged.
	 */
	public boolean checkIfSessionMerging(ReplicationJobScript jobScript, SessionInfo[] sessions, long jobID) {
		List<Integer> resultCodes = new ArrayList<Integer>();
		// The parent of the first session folder is taken as the session root. sessions must be
		// non-empty and ordered oldest first, since the first and last entries bound the range.
		long handle = getNativeFacade().HALockD2DSessions(new File(sessions[0].getSessionFolder()).getParent(),
				convertSessionNameToSessionNumber(sessions[0].getSessionName()),
				convertSessionNameToSessionNumber(sessions[sessions.length - 1].getSessionName()), true, resultCodes);
		// A handle of 0 is read as merging, whatever reason resultCodes gives.
		if (handle == 0) {
			log.info("Sessions of node " + jobScript.getAFGuid() + " are being merged.");
			return true;
		}
		// The lock is only a probe and is released at once, so the sessions are not held after
		// this returns.
		getNativeFacade().HAUnlockD2DSessions(handle);
		return false;
	}

	public boolean getSmartCopyFlag() {
		return smartCopyFlag;
	}

	public void setSmartCopyFlag(boolean smartCopyFlag) {
		this.smartCopyFlag = smartCopyFlag;
	}

	public String getSmartCopySynthetizeStart() {
		return smartCopySynthetizeStart;
	}

	public String getSmartCopySynthetizeSession() {
		return smartCopySynthetizeSession;
	}

	/**
	 * The backup destination must be reachable.
	 */
	public void connectToRemote(BackupDestinationInfo backupDestinationInfo, String afGuid, long jobID) throws Exception {
		// A missing path, or one naming a file, throws FileNotFoundException.
		if (!new File(backupDestinationInfo.getBackupDestination()).isDirectory()) {
			throw new FileNotFoundException("Cannot reach the backup destination " + backupDestinationInfo.getBackupDestination());
		}
	}

	/**
	 * "S0000000012" is session 12.
	 */
	public long convertSessionNameToSessionNumber(String sessionName) {
		// "S" alone throws NumberFormatException. An empty name throws
		// StringIndexOutOfBoundsException.
		return Long.parseLong(sessionName.substring(1));
	}

	/**
	 * The sessions at the backup destination after lastSessionName, or, with none and
	 * skipReplicated, after the newest session the standby VM holds; oldest first. With
	 * fullMachineOnly, a session without an ADR configuration is refused.
	 */
	public SessionInfo[] getNextSessionsToReplicate(ReplicationJobScript jobScript, boolean skipReplicated,
			String lastSessionName, boolean fullMachineOnly, BaseReplicationJobContext jobContext,
			BackupDestinationInfo backupDestinationInfo) throws Exception {
		String destination = backupDestinationInfo.getBackupDestination();
		List<SessionInfo> sessions = new ArrayList<SessionInfo>();
		// Nothing is sorted here, so the returned order is the order getRecoveryPoints gives.
		for (RecoveryPoint point : RestoreService.getInstance().getRecoveryPoints(destination, null, null, null, null,
				null, false)) {
			sessions.add(readSession(destination, point));
		}
		String after = lastSessionName;
		// lastSessionName takes precedence over skipReplicated. With neither, every session is
		// picked.
		if (after == null && skipReplicated) {
			Set<String> replicated = new HashSet<String>(Arrays.asList(getGuidsOfReplicatedSessions(jobScript)));
			for (SessionInfo session : sessions) {
				if (replicated.contains(session.getSessionGuid())) {
					// Keeps the last matching session in list order, which is the newest one only
					// when the list runs oldest first.
					after = session.getSessionName();
				}
			}
		}
		List<SessionInfo> next = new ArrayList<SessionInfo>();
		// Reset before the loop so that a new selection does not add to an earlier one.
		selectedSize = 0;
		for (SessionInfo session : sessions) {
			// Names compare as text, which matches number order only while they have the same
			// width, as S0000000009 < S0000000010.
			if (after == null || session.getSessionName().compareTo(after) > 0) {
				// Checked only for picked sessions. The first one without AdrConfigure.xml aborts
				// the whole selection, leaving selectedSize with the sum so far.
				if (fullMachineOnly && !new File(session.getSessionFolder(), "AdrConfigure.xml").isFile()) {
					throw new NotFullMachineBackupSessionException("Session " + session.getSessionName()
							+ " is not a backup of the whole machine");
				}
				next.add(session);
				selectedSize += session.getSessionDataSize();
			}
		}
		return next.toArray(new SessionInfo[0]);
	}

	private static SessionInfo readSession(String destination, RecoveryPoint point) {
		SessionInfo session = new SessionInfo();
		// The first seven characters are dropped without checking them, so VStore\S0000000012
		// gives S0000000012.
		session.setSessionName(point.getPath().substring("VStore\\".length()));
		// The session id is cast to int, so ids above Integer.MAX_VALUE wrap.
		session.setSessionFolder(WSJNI.getSessPathByNo(destination, (int) point.getSessionID()));
		session.setSessionGuid(point.getSessionGuid());
		session.setBackupTime(point.getTime().getTime());
		// The size arrives as text. A non-numeric value throws NumberFormatException and ends the
		// whole listing.
		session.setSessionDataSize(Long.parseLong(point.getDataSize()));
		return session;
	}

	/**
	 * Warns in the activity log when the session holds only some of the machine's volumes.
	 */
	public void warnIncompleteSession(NativeFacade nativeFacade, long jobID, ADRConfigure adrConfigure, String sessionName,
			String afGuid) {
		// Level 1 makes this a warning, and the session is still replicated.
		if (adrConfigure.isPartialAdrconfigure()) {
			nativeFacade.addLogActivity(1, 1075445765L,
					ReplicationMessage.getResource(ReplicationMessage.REPLICAION_NOT_FULL_MACHINE_SESSION, sessionName), "",
					"", "", "");
		}
	}

	public BackupInfo getBackupInfo(SessionInfo session) {
		return HACommon.getBackupInfo(session);
	}

	/**
	 * Records the converted session at the backup destination (ConversionHistory.log), so that
	 * whoever reads the destination knows what was converted.
	 */
	public void saveConversionHistoryToDatastore(String backupDestination, SessionInfo session) {
		try {
			// CREATE with APPEND makes the file on first use and adds one line for each
			// conversion: date, session name and GUID, separated by spaces.
			Files.write(new File(backupDestination, "ConversionHistory.log").toPath(),
					(HACommon.date2String(System.currentTimeMillis()) + " " + session.getSessionName() + " "
							+ session.getSessionGuid() + "\n").getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			// A failed write is only logged, and the replication does not fail because of it.
			log.error("Failed to save the conversion history at " + backupDestination, e);
		}
	}
}
