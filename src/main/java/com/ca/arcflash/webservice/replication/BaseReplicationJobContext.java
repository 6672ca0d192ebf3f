package com.ca.arcflash.webservice.replication;

/**
 * The context of a replication job.
 */
public class BaseReplicationJobContext {
	/**
	 * Zero until setJobID is called.
	 */
	private long jobID;

	public long getJobID() {
		return jobID;
	}
	public void setJobID(long jobID) {
		this.jobID = jobID;
	}
}
