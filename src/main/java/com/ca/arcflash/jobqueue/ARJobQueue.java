/*
 * Keeps assured recovery job scripts in an XML file and starts each one on the scheduler. A call
 * to add reads the whole file into a Queue, appends the script and writes the file back. It then
 * schedules a Quartz job carrying the script in its data map, with a trigger that fires at once.
 * Because add is synchronized, two calls on one instance cannot interleave their read and write of
 * the file; separate instances that point at the same folder are not covered by that lock.
 */
package com.ca.arcflash.jobqueue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXB;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.log4j.Logger;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;

import com.ca.arcflash.instantvm.SARJobScript.AssuredRecoveryJobScript;
import com.ca.arcflash.webservice.scheduler.AssuredRecoveryJob;
import com.ca.arcflash.webservice.service.BaseService;
import com.ca.arcflash.webservice.service.ServiceException;

/**
 * The assured recovery job scripts applied to this server, kept in the file ARJobQueue in its
 * folder; each one added is handed to an AssuredRecoveryJob on the scheduler.
 */
public class ARJobQueue {
	private static final Logger logger = Logger.getLogger(ARJobQueue.class);

	private final String queueFile;

	public ARJobQueue(String configDir) {
		// No separator is inserted, so configDir must end with one. For example, "conf/" gives
		// "conf/ARJobQueue", but "conf" gives "confARJobQueue".
		this.queueFile = configDir + "ARJobQueue";
	}

	public synchronized void add(AssuredRecoveryJobScript jobScript) throws ServiceException, SchedulerException {
		Queue queue = new Queue();
		File file = new File(queueFile);
		// On the first add the file does not exist, so the queue starts empty. isFile is also
		// false when a directory of that name exists.
		if (file.isFile()) {
			queue = JAXB.unmarshal(file, Queue.class);
		}
		queue.getJobScripts().add(jobScript);
		// The file is written before scheduling. If scheduleJob throws, the script stays in the
		// file even though no job was started.
		JAXB.marshal(queue, file);
		JobDataMap data = new JobDataMap();
		data.put(AssuredRecoveryJob.JobScript, jobScript);
		// The JobDetail is given no identity, so Quartz generates a unique key and each call
		// schedules its own job, even for a duplicate script.
		BaseService.getScheduler().scheduleJob(JobBuilder.newJob(AssuredRecoveryJob.class).usingJobData(data).build(),
				TriggerBuilder.newTrigger().startNow().build());
		logger.info("AR job script of plan " + jobScript.getPlanName() + " queued, " + queue.getJobScripts().size()
				+ " in the queue.");
	}

	/**
	 * The queue as its file holds it.
	 */
	@XmlRootElement(name = "ARJobQueue")
	public static class Queue {
		private List<AssuredRecoveryJobScript> jobScripts = new ArrayList<AssuredRecoveryJobScript>();

		public List<AssuredRecoveryJobScript> getJobScripts() {
			return jobScripts;
		}
		public void setJobScripts(List<AssuredRecoveryJobScript> jobScripts) {
			this.jobScripts = jobScripts;
		}
	}
}
