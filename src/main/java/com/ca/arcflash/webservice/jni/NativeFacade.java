package com.ca.arcflash.webservice.jni;

import java.util.Date;
import java.util.List;
import java.util.Map;

import com.ca.arcflash.service.jni.model.JActLogDetails;
import com.ca.arcflash.service.jni.model.JActivityLogResult;
import com.ca.arcflash.service.jni.model.JProtectionInfo;
import com.ca.arcflash.service.jni.model.JRestorePoint;
import com.ca.arcflash.webservice.data.LicInfo;
import com.ca.arcflash.webservice.data.archive.ArchiveCloudDestInfo;
import com.ca.arcflash.webservice.data.restore.CopyJob;
import com.ca.arcflash.webservice.edge.license.LICENSEDSTATUS;
import com.ca.arcflash.webservice.jni.model.JBackupInfo;
import com.ca.arcflash.webservice.jni.model.JBackupInfoSummary;
import com.ca.arcflash.webservice.jni.model.JJobMonitor;
import java.util.ArrayList;

import com.ca.arcflash.jni.common.JJobHistory;
import com.ca.arcflash.webservice.data.activitylog.ActivityLogResult;
import com.ca.arcflash.webservice.jni.model.JIVMJobStatus;
import com.ca.arcflash.webservice.jni.model.JJobScript;
import com.ca.arcflash.webservice.service.ServiceException;
import com.ca.ha.webservice.jni.CloudDriverInjectionRequest;

/**
 * The calls the service makes into the native backup engine.
 */
public interface NativeFacade {

	/**
	 * A new job id.
	 */
	long getJobID();

	/**
	 * Runs the backup the job script describes; 0 when it was done.
	 */
	long backup(JJobScript jobScript);

	/**
	 * Writes an entry to the activity log: its level (0 information, 1 warning, 2 error), the
	 * message resource id and up to five texts.
	 */
	void addLogActivity(long level, long resourceID, String parameter1, String parameter2, String parameter3,
			String parameter4, String parameter5);

	/**
	 * As addLogActivity, for the node of the given uuid.
	 */
	void addVMLogActivity(long level, long resourceID, String[] parameters, String nodeUUID);

	/**
	 * As addLogActivity, for the job and the node of the given uuid.
	 */
	void addVMLogActivityWithJobID(long level, long jobID, long resourceID, String[] parameters, String nodeUUID);

	/**
	 * The activity log entries of the job on the node, from start, at most count of them.
	 */
	JActivityLogResult getVMJobActivityLogs(long jobID, int start, int count, String nodeUUID);

	/**
	 * The state of the job of the id; null when the engine knows no such job.
	 */
	JJobMonitor getJobMonitor(long jobID);

	/**
	 * Sets the throttling, in KB a minute, of a running job; 0 when it was set.
	 */
	long updateThrottling(long jobID, long throttling);

	/**
	 * Copies the recovery point the job script names; 0 when the copy started.
	 */
	long copy(JJobScript jobScript);

	/**
	 * Sets whether the copy job may be submitted now (CopyJob.isSubmitCopy).
	 */
	void CanCopyJobBeSubmitted(CopyJob job);

	/**
	 * The IP addresses of this machine.
	 */
	List<String> getD2DIPList();

	/**
	 * Takes no host or node, unlike checkVSphereBackupLicense and checkInstantVMLicense, so its
	 * answer cannot depend on the job being licensed.
	 */
	LicInfo getLicInfo();

	/**
	 * The protection information of the destination: one entry for each backup type (full,
	 * incremental) found there.
	 */
	JProtectionInfo[] GetProtectionInformation(String destination, String domain, String userName, String password);

	/**
	 * The backups of the node at the destination between from and to; a negative backup type or
	 * status means any.
	 */
	JBackupInfo[] getRecentBackupsByServerTime(String destination, String domain, String userName, String password,
			int backupType, int backupStatus, Date from, Date to, String nodeUUID);

	/**
	 * The backups at the destination, newest first, with its free space.
	 */
	JBackupInfoSummary GetBackupInfoSummary(String destination, String domain, String userName, String password,
			boolean detail, String nodeUUID);

	/**
	 * The recovery points at the destination made between begin and end.
	 */
	JRestorePoint[] getRestorePoints(String destination, String domain, String userName, String password, Date begin,
			Date end, boolean detail);

	/**
	 * The password of the encrypted session of the number at the session path.
	 */
	String getSessPwdFromKeyMgmtBySessNum(long sessionNumber, String sessionPath);

	/**
	 * Checks that the user can reach the destination.
	 */
	long validateDestUser(String destination, String domain, String userName, String password) throws ServiceException;

	/**
	 * Makes the copy destination ready.
	 */
	long initCopyDestination(String destination, String domain, String userName, String password) throws ServiceException;

	/**
	 * Turns the recovery point copy of the node on or off; type 1 file share, 2 Office 365.
	 */
	long enabledScheduledExportExtend(boolean enabled, String nodeUUID, int type);

	/**
	 * Counts one more successful backup of the node for its recovery point copy; 0 when counted.
	 */
	long addSucceedBackupNumExtend(String nodeUUID, int type);

	/**
	 * True when the node has made the interval's number of backups since its last copy.
	 */
	boolean checkScheduledExportIntervalExtend(int interval, String nodeUUID, int type);

	/**
	 * Checks the bucket of the cloud destination; 0 when it can be used.
	 */
	long verifyBucketName(ArchiveCloudDestInfo cloudInfo);

	/**
	 * Connects to a Hyper-V server; the handle names the connection in the calls below.
	 */
	long OpenHypervHandle(String server, String user, String password) throws ServiceException;

	/**
	 * The VMs of the Hyper-V server: GUID to name.
	 */
	Map<String, String> GetHyperVVmList(long handle) throws ServiceException;

	/**
	 * The notes of a Hyper-V VM.
	 */
	String GetHyperVVmNotes(long handle, String vmGuid) throws ServiceException;

	/**
	 * Ends the connection of a handle that OpenHypervHandle gave. Call it once for each opened
	 * handle, after its last use in GetHyperVVmList, GetHyperVVmNotes or isHyperVVmExist. The
	 * handle names nothing afterwards.
	 */
	void CloseHypervHandle(long handle) throws ServiceException;

	/**
	 * Asks the licence component for the VM backup licence of the hypervisor host.
	 */
	LICENSEDSTATUS checkVSphereBackupLicense(String hostName, boolean allowTrial);

	/**
	 * Checks whether this server can run the instant VM the model describes: fills the model's
	 * criteria with what passed; 0 when every check asked for passed, else the reason in errMsg.
	 */
	long isInstantVMProxyMeetRequirement(PreCheckInstantVMProxyModel model, ArrayList<?> warnings, StringBuilder errMsg);

	/**
	 * Starts the instant VM (assured recovery) job of the script at xmlPath; 0 when started.
	 */
	long startInstantVM(String xmlPath, long restartFlag, String nodeUUID, String nodeName, String sessionNum,
			int jobType, long jobID, long processPID);

	/**
	 * Stops the instant VM job; 0 when stopped.
	 */
	long stopInstantVM(String jobUUID, String nodeUUID, String nodeName, String sessionNum, long jobID, int jobType,
			boolean powerOff, boolean removeVM);

	/**
	 * Fills the phase of the instant VM job named in the status and whether its agent runs; 0 when
	 * the job is known.
	 */
	long getInstantVMJobStatus(JIVMJobStatus status);

	/**
	 * Whether the agent process of the instant VM job runs. getInstantVMJobStatus reports the same
	 * thing in JIVMJobStatus.agentExist, together with the job's phase.
	 */
	boolean isIVMAgentExist(String jobUUID);

	/**
	 * Forgets the state the instant VM job shared with its agent.
	 */
	void CleanShareMemory(String jobUUID);

	/**
	 * vmUUID is a GUID as GetHyperVVmList keys them, and the handle must still be open. The handle
	 * comes last here but first in GetHyperVVmNotes, so mind the order of the arguments.
	 */
	boolean isHyperVVmExist(String vmUUID, long handle);

	/**
	 * Records the recovery time actual of the assured recovery job in the session.
	 */
	void writeAssuredRecoveryRTA(String sessionPath, long jobID, long rtaInSecond);

	/**
	 * Adds or updates the job history row of the job.
	 */
	void updateJobHistory(JJobHistory history);

	/**
	 * Fills out with the job history row of the job; 0 when found.
	 */
	int getOneJobHistory(long jobID, JJobHistory out);

	/**
	 * Ends the job in the job history with its status (1 finished, 2 cancelled, 3 failed, 7
	 * crashed, 11 skipped).
	 */
	void markD2DJobEnd(long jobID, long status, Object reserved);

	/**
	 * Writes an activity log entry about the job and nodes of the details.
	 */
	void addLogActivityWithDetailsEx(JActLogDetails details, long resourceID, String[] messages);

	/**
	 * The activity log entries of the job about the node.
	 */
	ActivityLogResult getJobActivityLog(long jobID, String nodeUUID);

	/**
	 * Writes the script file while holding the named lock.
	 */
	void writeScriptByLock(String lockName, String path, String content) throws ServiceException;

	/**
	 * Reads the script file while holding the named lock.
	 */
	String readScriptByLock(String lockName, String path) throws ServiceException;

	/**
	 * Connects to the shared folder; 0 when connected.
	 */
	long NetConn(String userName, String password, String path);

	/**
	 * Reports failure by throwing ServiceException, whereas NetConn returns a nonzero code. Unlike
	 * NetConn, it takes the domain apart from the user name.
	 */
	void disconnectRemotePath(String path, String domain, String userName, String password, boolean force)
			throws ServiceException;

	/**
	 * This pair is kept apart from encrypt and decrypt below. Do not assume text from one pair can
	 * be read back by the other.
	 */
	String EncryptDNSPassword(String text);

	String DecryptDNSPassword(String text);

	String encrypt(String text);

	String decrypt(String text);

	/**
	 * Asks the licence component for the instant VM (assured recovery) licence of the node.
	 */
	LICENSEDSTATUS checkInstantVMLicense(String nodeName, boolean allowTrial);

	// virtual standby to the cloud

	/**
	 * Locks the sessions start to end of the backup destination against merge; the handle, 0
	 * when they could not be locked (resultCodes gets the reason).
	 */
	long HALockD2DSessions(String sessionRoot, long start, long end, boolean isForRemoteVCM, List<Integer> resultCodes);

	/**
	 * Releases the lock that HALockD2DSessions took. Pass only a nonzero handle it returned, and
	 * only once: checkIfSessionMerging unlocks right after a successful lock and never for 0.
	 */
	void HAUnlockD2DSessions(long handle);

	/**
	 * Releases the change tracking lock that the session lock of the handle holds.
	 */
	void HAUnlockCTF2(long handle);

	/**
	 * Removes the change bitmaps of the sessions after fromSession up to toSession.
	 */
	void DetectAndRemoveObsolteBitmap(String backupDestination, String fromSession, String toSession);

	/**
	 * Removes the bitmap of one named session, whereas DetectAndRemoveObsolteBitmap removes a
	 * range. Both take the backup destination, not the session folder.
	 */
	void DeleteSessionBitmap(String backupDestination, String sessionName);

	/**
	 * 0 when none of the disk signatures is on a disk of this machine, 1 when one is.
	 */
	int CheckDiskSignatureConflict(List<String> diskSignatures);

	/**
	 * Writes each D2D disk file of the parameters to the disk (device) of the cloud instance of
	 * its CloudParams that the file's destination names; 0 when all were written.
	 */
	long HAConvertCloudDisks(HyperVRepParameterModel parameters);

	/**
	 * Injects the cloud drivers of the driver path and the VM helper script into the boot volume
	 * the request names; 0 when done.
	 */
	long DoCloudDriverInjection(CloudDriverInjectionRequest request);

	// restore of file-share and Office 365 recovery points

	/**
	 * Restores the files (or mailbox items) of the session the job script names to its
	 * destination path; 0 when the restore started.
	 */
	long restore(JJobScript jobScript);
}
