package com.ca.arcflash.failover;

import org.apache.log4j.Logger;

import com.ca.arcflash.ha.model.VMSnapshotsInfo;
import com.ca.arcflash.jobscript.failover.FailoverJobScript;

/**
 * Failover to a VMware vCenter standby VM. Powering such a VM on is not part of this build: each call
 * fails (1).
 */
public class VMwareCenterServerFailoverCommand extends PreFailoverCommand {
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(VMwareCenterServerFailoverCommand.class);

	@Override
	public int executeFailover(String jobID, FailoverJobScript jobScript, String sessionGuid, boolean isAutoFailover) {
		// Logs the node and returns 1 without touching any VM, so the caller sees a plain failure.
		log.error("Failover to a VMware vCenter standby VM is not supported in this build; node " + jobScript.getAFGuid());
		return 1;
	}

	@Override
	public int configureBootableSession(String job, FailoverJobScript jobScript, VMSnapshotsInfo snapshotForD2DSession,
			long jobID) {
		// Same as executeFailover: no session is changed, the call just fails with 1.
		log.error("Configuring a VMware vCenter standby VM is not supported in this build; node " + jobScript.getAFGuid());
		return 1;
	}
}
