package com.ca.arcflash.webservice.util;

import com.ca.arcflash.webservice.data.activitylog.ActivityLogResult;

/**
 * What an alert mail is about: the job, its status and times, where it read and wrote, and the
 * activity log of the job.
 */
public class EmailContentContext {
	public long jobID;
	public long jobType;
	public long jobMethod;
	public long jobStatus;
	public int jobScheduleType;
	public String executionTime;
	public String backupStartTime;
	public String source;
	public String destination;
	public String backupSize;
	public String rpsName;
	/**
	 * getExtendContent adds the URL as its own line only when it is non-null and non-empty.
	 */
	public String URL;
	public boolean isLink;
	/**
	 * When true, getExtendContent ends its lines with "<br>" and a newline instead of a newline
	 * only.
	 */
	public boolean enableHtml;
	public ActivityLogResult result;
}
