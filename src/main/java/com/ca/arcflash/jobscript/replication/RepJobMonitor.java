/*
 * Carries the progress of one replication job: its ids, phase number, the session being
 * replicated, the sessions still queued with their total size, counts, a cancel flag, start time
 * and throughput. Each accessor only reads or writes its field.
 */
package com.ca.arcflash.jobscript.replication;

/**
 * The monitor of a node's replication job: its phase, the sessions it works on and what is left.
 */
public class RepJobMonitor {
	private long id;
	private String repJobID;
	/**
	 * Phase is an int whose values are set by callers; nothing here restricts or names them.
	 */
	private int repPhase;
	private String repSessionName;
	private long repSessionBackupTime;
	/**
	 * The array is kept by reference: the getter returns the same array the setter got, so changes
	 * made by either side are seen by the other, and null stays null.
	 */
	private String[] toRepSessions;
	private long toRepSessionsSize;
	private int totalSessionNumbers;
	private int snapshotCount;
	/**
	 * Plain, non-volatile field; a thread that sets it and one that polls it need a shared lock or
	 * another happens-before link for the change to be seen.
	 */
	private boolean canceled;
	private long startTime;
	private long throughput;

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getRepJobID() {
		return repJobID;
	}
	public void setRepJobID(String repJobID) {
		this.repJobID = repJobID;
	}
	public int getRepPhase() {
		return repPhase;
	}
	public void setRepPhase(int repPhase) {
		this.repPhase = repPhase;
	}
	public String getRepSessionName() {
		return repSessionName;
	}
	public void setRepSessionName(String repSessionName) {
		this.repSessionName = repSessionName;
	}
	public long getRepSessionBackupTime() {
		return repSessionBackupTime;
	}
	public void setRepSessionBackupTime(long repSessionBackupTime) {
		this.repSessionBackupTime = repSessionBackupTime;
	}
	public String[] getToRepSessions() {
		return toRepSessions;
	}
	public void setToRepSessions(String[] toRepSessions) {
		this.toRepSessions = toRepSessions;
	}
	public long getToRepSessionsSize() {
		return toRepSessionsSize;
	}
	public void setToRepSessionsSize(long toRepSessionsSize) {
		this.toRepSessionsSize = toRepSessionsSize;
	}
	public int getTotalSessionNumbers() {
		return totalSessionNumbers;
	}
	public void setTotalSessionNumbers(int totalSessionNumbers) {
		this.totalSessionNumbers = totalSessionNumbers;
	}
	public int getSnapshotCount() {
		return snapshotCount;
	}
	public void setSnapshotCount(int snapshotCount) {
		this.snapshotCount = snapshotCount;
	}
	public boolean isCanceled() {
		return canceled;
	}
	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}
	public long getStartTime() {
		return startTime;
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	public long getThroughput() {
		return throughput;
	}
	public void setThroughput(long throughput) {
		this.throughput = throughput;
	}
}
