/*
 * Quartz entry point that logs the run and hands its execution context to
 * VSPhereJobLauncherForGroupOrSingleVM.startBackendCheckingThread; a ServiceException from that
 * call is logged, then rethrown as a JobExecutionException so the scheduler sees the failure.
 */
package com.ca.arcflash.webservice.scheduler;

import com.ca.arcflash.webservice.service.ServiceException;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class VSphereDiscoverVMJob extends BaseVSphereJob implements Job{

	private static final Logger logger = Logger.getLogger(VSphereDiscoverVMJob.class);

	@Override
	public void execute(JobExecutionContext ctx) throws JobExecutionException {
		logger.info("VSphereDiscoverVMJob is executing");
		try {
			VSPhereJobLauncherForGroupOrSingleVM.startBackendCheckingThread(ctx);
		} catch (ServiceException e) {
			logger.error("VSphereDiscoverVMJob failed", e);
			// Wrapping keeps the ServiceException as the cause.
			throw new JobExecutionException(e);
		}
	}
	
	@Override
	protected long getDefaultJobType() {
		return 81L;
	}

}
