/*
 * Pairs a failover script with a replication script so both can be passed as one value; both
 * fields start null until set.
 */
package com.ca.arcflash.ha.model;

/**
 * The job scripts of a virtual standby plan for one node.
 */
public class JobScriptCombo {
	private com.ca.arcflash.jobscript.failover.FailoverJobScript failoverJobScript;
	/**
	 * The replication script sits beside the failover script.
	 */
	private com.ca.arcflash.jobscript.replication.ReplicationJobScript repJobScript;

	public com.ca.arcflash.jobscript.failover.FailoverJobScript getFailoverJobScript() {
		return failoverJobScript;
	}
	public void setFailoverJobScript(com.ca.arcflash.jobscript.failover.FailoverJobScript failoverJobScript) {
		this.failoverJobScript = failoverJobScript;
	}
	public com.ca.arcflash.jobscript.replication.ReplicationJobScript getRepJobScript() {
		return repJobScript;
	}
	public void setRepJobScript(com.ca.arcflash.jobscript.replication.ReplicationJobScript repJobScript) {
		this.repJobScript = repJobScript;
	}
}
