/*
 * Wraps a BaseExtendJob as a Runnable whose two flags choose how run executes it. An RPS-launched
 * job runs doJob at once. Any other job must first pass isContinueJob and is then either submitted
 * to RPS or run locally.
 */
package com.ca.arcflash.webservice.scheduler.extend;

import org.apache.log4j.Logger;

public class BaseExtendJobTask<T extends BaseExtendJob> implements Runnable {
	private static final Logger logger = Logger.getLogger(BaseExtendJobTask.class);
	private T job;
	private boolean submitToRPS = false;
	private boolean launchByRPS = false;
    /**
     * Package-private; both flags stay false, so run calls doJob locally once isContinueJob
     * returns true.
     */
    BaseExtendJobTask(final T job) {
        this.job = job;
    }
    
    public BaseExtendJobTask(T job, boolean submitToRPS, boolean launchByRPS){
    	this.job = job;
    	this.submitToRPS = submitToRPS;
    	this.launchByRPS = launchByRPS;
    }

    /**
     * Runs the job locally or submits it to RPS; jobs not launched by RPS
     * run only if they should continue.
     */
    @Override
    public void run() {
    	try {
	        // Short-circuit evaluation skips isContinueJob for RPS-launched jobs.
	        if(launchByRPS || job.isContinueJob()) {
		        if(launchByRPS){//launched by RPS, doJob
		       		job.doJob();
		        }else{
		        	if(submitToRPS){
		        		job.submitToRPS();
		        	}else{
		        		job.doJob();
		        	}
		        }
	        }
    	}catch(Exception e) {
    		// Failures are logged under the job class name and not rethrown, so whatever runs this
    		// task never sees them.
    		logger.error(job.getClass().getName(), e);
    	}
    }

	public boolean isSubmitToRPS() {
		return submitToRPS;
	}

	/**
	 * Both flags are read only inside run, so setting them beforehand changes the path taken.
	 */
	public void setSubmitToRPS(boolean submitToRPS) {
		this.submitToRPS = submitToRPS;
	}

	public boolean isLaunchByRPS() {
		return launchByRPS;
	}

	public void setLaunchByRPS(boolean launchByRPS) {
		this.launchByRPS = launchByRPS;
	}
	
}
