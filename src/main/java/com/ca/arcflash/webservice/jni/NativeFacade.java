package com.ca.arcflash.webservice.jni;

import java.util.Map;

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
}
