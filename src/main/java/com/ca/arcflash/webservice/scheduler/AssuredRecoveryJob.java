/*
 * Runs assured recovery job scripts from Quartz firings on threads of their own, and keeps a
 * static, in-memory Quartz scheduler just for this work. Each firing reads the script from the job
 * data and hands it to a new thread, which passes it to the assured recovery service. Other code
 * reaches the scheduler through getARScheduler, which falls back to the Quartz default scheduler
 * when building the dedicated one failed.
 */
package com.ca.arcflash.webservice.scheduler;

import com.ca.arcflash.instantvm.SARJobScript.AssuredRecoveryJobScript;
import com.ca.arcflash.webservice.service.AssuredRecoveryService;

import java.util.ArrayList;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;

public class AssuredRecoveryJob implements Job {
	private static final Logger logger = Logger.getLogger(AssuredRecoveryJob.class);

	/**
	 * Quartz builds a new instance per firing, so every firing asks again for the scheduler of
	 * that name, which the first firing builds, and starts it.
	 */
	public AssuredRecoveryJob() {
		startARScheduler();
	}

	public static Scheduler arScheduler = null;

	private static void startARScheduler() {
		Scheduler scheduler = null;
		Properties props = new Properties();
		// The fixed instance name is what lets later calls get back the same scheduler instead of
		// making another.
		props.setProperty("org.quartz.scheduler.instanceName", "QuartzScheduler-AR");
		props.setProperty("org.quartz.scheduler.rmi.export", "false");
		props.setProperty("org.quartz.scheduler.rmi.proxy", "false");
		props.setProperty("org.quartz.scheduler.wrapJobExecutionInUserTransaction", "false");
		props.setProperty("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
		props.setProperty("org.quartz.threadPool.threadCount", "4");
		props.setProperty("org.quartz.threadPool.threadPriority", "5");
		// Triggers late by more than 60000 ms, one minute, count as misfired.
		props.setProperty("org.quartz.jobStore.misfireThreshold", String.valueOf(60000));
		props.setProperty("org.quartz.threadPool.threadsInheritContextClassLoaderOfInitializingThread", "true");
		// RAMJobStore holds jobs and triggers only in memory, so they do not outlive the process.
		props.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");

		try {
			scheduler = new StdSchedulerFactory(props).getScheduler();
			scheduler.start();
			logger.info("Start AR scheduler successfully.");
		} catch (SchedulerException e) {
			logger.warn("Fail to create exclusive scheduler for AR, using default scheduler instead.", e);
		}

		// After a failed build this stores null, which makes getARScheduler return the default
		// scheduler.
		setARScheduler(scheduler);
	}

	public static void setARScheduler(Scheduler scheduler) {
		arScheduler = scheduler;
	}

	/**
	 * Returns the dedicated scheduler when one was stored, otherwise the Quartz default scheduler.
	 */
	public Scheduler getARScheduler() throws SchedulerException {
		if (arScheduler != null) {
			return (arScheduler);
		} else
			return StdSchedulerFactory.getDefaultScheduler();

	}

	public final static String JobScript = "ARJobScript";

	class AssuredRecoveryRunnable implements Runnable {
		AssuredRecoveryJobScript arJobScript;

		public AssuredRecoveryRunnable(final AssuredRecoveryJobScript arJobScript) {
			super();
			this.arJobScript = arJobScript;
		}

		public void run() {
			logger.debug("A AR job is started.");

			try {
				runARJob(this.arJobScript);
			} catch (Exception e) {
				logger.error("Fail to run AR job.", e);
			}

			logger.debug("A AR job ends.");
		}
	}

	/**
	 * Any exception from the service is logged here and not thrown, so the calling thread carries
	 * on normally.
	 */
	public static void runARJob(final AssuredRecoveryJobScript arJobScript) {
		logger.info("Starting AR job.");
		ArrayList<Integer> resultList = new ArrayList<Integer>();
		try {
			com.ca.arcflash.webservice.service.AssuredRecoveryService.getInstance()
					.startAssuredRecovery(arJobScript);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		logger.info("Finish AR job.");

	}

	public void execute(final JobExecutionContext context) throws JobExecutionException {
		try {
			JobDataMap map = context.getJobDetail().getJobDataMap();

			// A value that is not a job script throws ClassCastException, which the catch below
			// logs.
			AssuredRecoveryJobScript arJobScript = (AssuredRecoveryJobScript) map.get(JobScript);

			// The Quartz worker thread returns right away, so a long recovery does not hold one of
			// the pool's threads.
			Thread arThread = new Thread(new AssuredRecoveryRunnable(arJobScript));
			arThread.start();
		} catch (Exception e) {
			logger.error(new StringBuilder("execute AR job fails. error:").append(e.getMessage()).toString(), e);
		}
	}
}
