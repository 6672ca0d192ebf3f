package com.ca.arcflash.webservice.data.job.rps;

import java.util.Observer;

/**
 * A job that may have to run after another one; it observes the jobs it may follow.
 */
public interface IJobDependency extends Observer {
	/**
	 * True when this job must run after the given job.
	 */
	boolean needRun(JobDependencySource source);
}
