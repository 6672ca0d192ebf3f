package com.ca.arcflash.webservice.jni;

import java.util.List;
import java.util.Map;

import com.ca.ha.webservice.jni.CloudDriverInjectionRequest;
import com.ca.arcflash.webservice.edge.license.LICENSEDSTATUS;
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

	// virtual standby to the cloud (issue 10)

	/**
	 * Locks the sessions start to end of the backup destination against merge; the handle, 0
	 * when they could not be locked (resultCodes gets the reason).
	 */
	long HALockD2DSessions(String sessionRoot, long start, long end, boolean isForRemoteVCM, List<Integer> resultCodes);

	void HAUnlockD2DSessions(long handle);

	/**
	 * Releases the change tracking lock that the session lock of the handle holds.
	 */
	void HAUnlockCTF2(long handle);

	/**
	 * Removes the change bitmaps of the sessions after fromSession up to toSession.
	 */
	void DetectAndRemoveObsolteBitmap(String backupDestination, String fromSession, String toSession);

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
}
