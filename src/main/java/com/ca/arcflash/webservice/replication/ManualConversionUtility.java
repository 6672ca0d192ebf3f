package com.ca.arcflash.webservice.replication;

import com.ca.arcflash.jobscript.replication.ReplicationJobScript;

/**
 * Virtual standby that the node converts to by itself, with no monitor.
 */
public class ManualConversionUtility {
	/**
	 * Only the job script's flag decides this.
	 */
	public static boolean isVSBWithoutHASupport(ReplicationJobScript jobScript) {
		return jobScript.isManualConversion();
	}
}
