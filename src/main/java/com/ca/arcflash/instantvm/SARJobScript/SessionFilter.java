package com.ca.arcflash.instantvm.SARJobScript;

/**
 * Which sessions a test takes: the time group (1 latest, 2 today, 3 yesterday, 4 last 7 days, 5
 * last 30 days, 6 older, 7 / 8 / -1 all), the backup period mask, the backup type and a start time.
 */
public class SessionFilter {
	private int sessionTimeGroup;
	/**
	 * A mask. BACKUP_PERIOD_INVALID is 0xFFFFFFFFL, which is 4294967295 with all 32 low bits set.
	 * The L keeps it positive, while an int with the same bits reads as -1.
	 */
	private long backupPeriod;
	private long backupType;
	private long laterThanTime;

	/**
	 * The backup period mask that selects no period.
	 */
	public static final long BACKUP_PERIOD_INVALID = 0xFFFFFFFFL;
	
	public int getSessionTimeGroup() {
		return sessionTimeGroup;
	}
	public void setSessionTimeGroup(int sessionTimeGroup) {
		this.sessionTimeGroup = sessionTimeGroup;
	}
	public long getBackupPeriod() {
		return backupPeriod;
	}
	public void setBackupPeriod(long backupPeriod) {
		this.backupPeriod = backupPeriod;
	}
	public long getBackupType() {
		return backupType;
	}
	public void setBackupType(long backupType) {
		this.backupType = backupType;
	}
	public long getLaterThanTime() {
		return laterThanTime;
	}
	public void setLaterThanTime(long laterThanTime) {
		this.laterThanTime = laterThanTime;
	}
}
