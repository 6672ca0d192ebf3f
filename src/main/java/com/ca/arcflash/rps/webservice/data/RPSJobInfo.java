package com.ca.arcflash.rps.webservice.data;

/**
 * A job the recovery point server holds, waiting or running.
 */
public class RPSJobInfo {
	/**
	 * A long here, while JActLogDetails holds job IDs as int.
	 */
	private long jobId;
	private String d2duuid;

	public long getJobId() {
		return jobId;
	}
	public void setJobId(long jobId) {
		this.jobId = jobId;
	}
	public String getD2duuid() {
		return d2duuid;
	}
	public void setD2duuid(String d2duuid) {
		this.d2duuid = d2duuid;
	}
}
