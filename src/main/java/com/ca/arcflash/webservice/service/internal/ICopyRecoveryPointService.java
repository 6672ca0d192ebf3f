package com.ca.arcflash.webservice.service.internal;

import org.quartz.JobDetail;

import com.ca.arcflash.webservice.data.restore.CopyJob;

/**
 * A service that copies recovery points on an advanced schedule.
 */
public interface ICopyRecoveryPointService {

	/**
	 * Fills the session and credentials of the backup the copy reads; false when there is none.
	 */
	boolean setBackupDetails(CopyJob job);

	/**
	 * Fills the recovery point server the copy reads from.
	 */
	void setRpsDetails(CopyJob job);

	/**
	 * The copy job of the node.
	 */
	JobDetail createJobDetail(String nodeUUID);

	void addJobNames(String jobName);

	String getTriggerName();

	String getTriggerGroupName();
}
