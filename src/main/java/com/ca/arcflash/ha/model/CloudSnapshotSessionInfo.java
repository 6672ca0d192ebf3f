package com.ca.arcflash.ha.model;

import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A replicated session of a cloud standby VM: the snapshots of its disks. Sessions sort by VM
 * sid, which grows with each replicated session, so the newest is last.
 */
public class CloudSnapshotSessionInfo implements Comparable<CloudSnapshotSessionInfo> {
	private String sessionGUID;
	private String sessionName;
	private String snapshotDesc;
	private long timeStamp;
	private String vmSid;
	private String parentVmSid;
	private SortedSet<CloudDiskSnapshotInfo> diskSnapshots = new TreeSet<CloudDiskSnapshotInfo>();

	public int compareTo(CloudSnapshotSessionInfo other) {
		// Sid first, then session name, so sessions sharing a sid stay apart unless their names
		// match too.
		int result = Long.compare(sid(), other.sid());
		// String.valueOf turns a null name into "null", so it sorts as that text instead of
		// throwing.
		return result != 0 ? result : String.valueOf(sessionName).compareTo(String.valueOf(other.sessionName));
	}

	private long sid() {
		// Numeric order, so "9" sorts before "10"; a null sid sorts first as -1, and a non-numeric
		// one throws NumberFormatException on compare, e.g. when added to a sorted set.
		return vmSid == null ? -1 : Long.parseLong(vmSid);
	}

	/**
	 * The snapshot ids of the session's disks, joined by "|".
	 */
	public String getSessionSnapshotGuid() {
		StringBuilder ids = new StringBuilder();
		for (CloudDiskSnapshotInfo disk : diskSnapshots) {
			// In disk-number order: disks 0 and 1 with snapshots a and b give "a|b"; no disks give
			// "".
			ids.append(ids.length() == 0 ? "" : "|").append(disk.getSnapshotId());
		}
		return ids.toString();
	}

	/**
	 * The bootable snapshot ids of the session's disks, joined by "|".
	 */
	public String getSessionBootableSnapshotGuid() {
		StringBuilder ids = new StringBuilder();
		for (CloudDiskSnapshotInfo disk : diskSnapshots) {
			// A disk with no bootable snapshot adds "null", e.g. "a|null".
			ids.append(ids.length() == 0 ? "" : "|").append(disk.getbootableSnapshotId());
		}
		return ids.toString();
	}

	public String getSessionGUID() {
		return sessionGUID;
	}
	public void setSessionGUID(String sessionGUID) {
		this.sessionGUID = sessionGUID;
	}
	public String getSessionName() {
		return sessionName;
	}
	public void setSessionName(String sessionName) {
		this.sessionName = sessionName;
	}
	public String getSnapshotDesc() {
		return snapshotDesc;
	}
	public void setSnapshotDesc(String snapshotDesc) {
		this.snapshotDesc = snapshotDesc;
	}
	public long getTimeStamp() {
		return timeStamp;
	}
	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}
	public String getVmSid() {
		return vmSid;
	}
	public void setVmSid(String vmSid) {
		// Must be numeric or null before the session goes into a sorted set.
		this.vmSid = vmSid;
	}
	public String getParentVmSid() {
		return parentVmSid;
	}
	public void setParentVmSid(String parentVmSid) {
		this.parentVmSid = parentVmSid;
	}
	public SortedSet<CloudDiskSnapshotInfo> getDiskSnapshots() {
		return diskSnapshots;
	}
	public void setDiskSnapshots(SortedSet<CloudDiskSnapshotInfo> diskSnapshots) {
		// A set passed in replaces the default and keeps its own ordering.
		this.diskSnapshots = diskSnapshots;
	}
}
