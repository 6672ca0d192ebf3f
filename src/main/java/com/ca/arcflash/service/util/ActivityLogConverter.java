/*
 * Copies each native activity log entry into a service bean, field by field, keeping the order of
 * the input array.
 */
package com.ca.arcflash.service.util;

import java.util.Date;

import com.ca.arcflash.service.jni.model.JActivityLog;
import com.ca.arcflash.webservice.data.activitylog.ActivityLog;

/**
 * Converts native activity log entries to the service's beans.
 */
public class ActivityLogConverter {

	public ActivityLog[] convert(JActivityLog[] sources) {
		// One bean per source at the same index; an empty array gives an empty result, and a null
		// one throws NullPointerException.
		ActivityLog[] logs = new ActivityLog[sources.length];
		for (int i = 0; i < sources.length; i++) {
			logs[i] = new ActivityLog();
			logs[i].setLevel(sources[i].getLevel());
			logs[i].setJobID(sources[i].getJobID());
			logs[i].setTime(new Date(sources[i].getTime()));
			logs[i].setMessage(sources[i].getMessage());
		}
		return logs;
	}
}
