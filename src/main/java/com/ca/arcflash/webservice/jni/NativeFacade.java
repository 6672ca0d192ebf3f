package com.ca.arcflash.webservice.jni;

import java.util.ArrayList;
import java.util.Map;

import com.ca.arcflash.jni.common.JJobHistory;
import com.ca.arcflash.service.jni.model.JActLogDetails;
import com.ca.arcflash.webservice.data.activitylog.ActivityLogResult;
import com.ca.arcflash.webservice.edge.license.LICENSEDSTATUS;
import com.ca.arcflash.webservice.jni.model.JIVMJobStatus;
import com.ca.arcflash.webservice.jni.model.JJobScript;
import com.ca.arcflash.webservice.service.ServiceException;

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

	boolean isIVMAgentExist(String jobUUID);

	/**
	 * Forgets the state the instant VM job shared with its agent.
	 */
	void CleanShareMemory(String jobUUID);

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

	void disconnectRemotePath(String path, String domain, String userName, String password, boolean force)
			throws ServiceException;

	String EncryptDNSPassword(String text);

	String DecryptDNSPassword(String text);

	String encrypt(String text);

	String decrypt(String text);

	/**
	 * Asks the licence component for the instant VM (assured recovery) licence of the node.
	 */
	LICENSEDSTATUS checkInstantVMLicense(String nodeName, boolean allowTrial);
}
