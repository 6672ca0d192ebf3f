package com.ca.arcflash.webservice.jni;

import com.ca.arcflash.webservice.jni.model.JJobScript;

/**
 * The calls the service makes into the native backup engine.
 */
public interface NativeFacade {

	/**
	 * A new job id.
	 */
	long getJobID();

	/**
	 * Runs the backup the job script describes; 0 when it was done.
	 */
	long backup(JJobScript jobScript);

	/**
	 * Writes an entry to the activity log: its level (0 information, 1 warning, 2 error), the
	 * message resource id and up to five texts.
	 */
	void addLogActivity(long level, long resourceID, String parameter1, String parameter2, String parameter3,
			String parameter4, String parameter5);
}
