/*
 * Runs job tasks on a fixed-size thread pool whose waiting queue puts newer tasks first, and keeps
 * a separate list of jobs that are executing now. Tasks enter through addJobToWaitingQueue, which
 * links the task to this queue and drops or updates a submission when a task with the same
 * identification is already waiting and its job is not running. When a pool thread runs a task,
 * the task adds its job to the running list and removes it in a finally block. The running list is
 * guarded by synchronizing on itself, and subclasses may resize the pool through getMaxJobCount.
 */
package com.ca.arcflash.webservice.jobqueue;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.webservice.jni.NativeFacade;
import com.ca.arcflash.webservice.jni.NativeFacadeImpl;
import com.ca.arcflash.webservice.scheduler.BaseJob;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public abstract class LocalJobQueue<J extends BaseJob> {
	public static final String QUEUE_NAME="com.ca.arcflash.webservice.jobqueue.LocalJobQueue.queuename";
	public static final String MAX_JOB_LIMIT="com.ca.arcflash.webservice.jobqueue.LocalJobQueue.maxjoblimit";		
	public static final int DEFAULT_MAX_JOB_LIMIT=4;
	private static final Logger logger = Logger.getLogger(LocalJobQueue.class);
	protected static final NativeFacade nativeFacade = new NativeFacadeImpl();
	
	/**
	 * Core and maximum size are both maxJobs, so the pool never grows past it, and extra tasks
	 * wait in the unbounded priority queue.
	 */
	ThreadPoolExecutor poolExcutor;
	/**
	 * Jobs whose tasks are executing now; every access that iterates or changes it synchronizes on
	 * this list.
	 */
	protected Queue<J> runningQueue;
	int maxJobs=DEFAULT_MAX_JOB_LIMIT;
	protected String queueName;
	public static final int JOBQUEUE_PRIORITY=0;

	public LocalJobQueue(int maxjobs, String queueName) {
		maxJobs = maxjobs;
		this.queueName = queueName;
		initJobQueue();
	}
	
	protected void initJobQueue() {
		this.runningQueue = new LinkedList<J>();
		poolExcutor=new ThreadPoolExecutor(maxJobs, 
				maxJobs, 
				0L, 
				TimeUnit.MILLISECONDS, 
				createPriorityQueue(maxJobs));
	}
	
	protected PriorityBlockingQueue<Runnable> createPriorityQueue(int maxJob)
	{
		// Orders tasks by creation time, newest first: a task created at 2000 ms sorts ahead of
		// one created at 1000 ms because compare returns -1 for the larger time. Every element
		// must be a LocalJobQueueTask, or the cast throws ClassCastException. Ties fall back to
		// hashCode, and two tasks with equal hashCode compare as 0.
		return new PriorityBlockingQueue<Runnable>(maxJob, new Comparator<Runnable>()
		{
			public int compare(Runnable o1, Runnable o2)
			{
				LocalJobQueueTask one = (LocalJobQueueTask)o1;
				LocalJobQueueTask two = (LocalJobQueueTask)o2;
				
				long time1=one.getCreateTime();
				long time2=two.getCreateTime();
				if(time1 == time2)
				{
					if(o1.hashCode() == o2.hashCode())
					{
						return 0;
					}
					return o1.hashCode() > o2.hashCode()? 1:-1;
				}
				return time1 > time2? -1:1;	
			}		
		});
	}

	/**
	 * The queue name defaults to the class name plus this object's hash code. A non-numeric limit
	 * such as "abc" makes Integer.valueOf throw, and the limit falls back to 4.
	 */
	public LocalJobQueue(Properties props) {
		this.queueName=props.getProperty(QUEUE_NAME, getClass().toString()+"@"+hashCode());
		try {
			maxJobs=Integer.valueOf(props.getProperty(MAX_JOB_LIMIT, String.valueOf(DEFAULT_MAX_JOB_LIMIT)));
		} catch (Throwable e) {
			logger.error(e);
			maxJobs=DEFAULT_MAX_JOB_LIMIT;
		}
		initJobQueue();
	}
	
	public void	 destroy(){
		poolExcutor.shutdown();
	}

	protected int getMaxJobCount() {
		return maxJobs;
	}
	
	/**
	 * The count is read under the list lock, but it may be stale as soon as the lock is released.
	 */
	protected int getCurrentRunningJobCount() {
		int runningJobCount=0;
		synchronized (runningQueue) {
			runningJobCount=runningQueue.size();	
		}
				
		logger.info("The current running job count:"+runningJobCount+"/"+getMaxJobCount());
		return runningJobCount;
	}
	
	
	public void addToRunningQueue(J job) {
		synchronized (runningQueue) {
			if(job != null) {
				String msg = StringUtil.enFormat(
						"Add the job in the job queue. JobClass[%s]",
						job.getClass());
				logger.info(msg);
				runningQueue.add(job);
			}
		}
	}
	
	/**
	 * Matches on each waiting task's toString, not on getTaskIndentification, so it only finds
	 * tasks whose string form is that identification.
	 */
	public boolean isJobWaiting(String taskIndentification)
	{
		BlockingQueue<Runnable> waitQueue=poolExcutor.getQueue();
		for (Runnable taskInQ : waitQueue) {
			if(taskInQ.toString().equals(taskIndentification)){
				return true;
			}
		}
		return false;

	}
	/*
	 * Adds the task to the waiting queue unless an equivalent task that is not
	 * yet running is already waiting; in that case the waiting task may be updated.
	 */
	public int addJobToWaitingQueue(LocalJobQueueTask<J> jobtask)
	{
	
		if(jobtask == null)
		{
			logger.warn("Invalid input Task is null");
			return -1;
		}
		
		jobtask.setQueue(this);
		// Re-applies the pool size on every add, so a subclass whose getMaxJobCount changes over
		// time takes effect from the next submission. A larger size raises the maximum first, as
		// the core size may not exceed it.
		if (getMaxJobCount() > poolExcutor.getMaximumPoolSize()) {
			poolExcutor.setMaximumPoolSize( getMaxJobCount());
		}
		poolExcutor.setCorePoolSize( getMaxJobCount());
		poolExcutor.setMaximumPoolSize( getMaxJobCount());
		BlockingQueue<Runnable> waitingQueue=poolExcutor.getQueue();
		int ret = -1;
		logger.info(StringUtil.enFormat("The current job count at [%s] running :[%d], waiting: [%d]", 
				queueName, runningQueue.size(), waitingQueue.size()));
		
		// Only the first waiting task with the same identification is looked at. If that job is
		// already running, the search goes on, and when no match is left the new task is queued.
		// Both the duplicate and the update paths return 0, so callers cannot tell them apart.
		// The search and the queueing hold the waiting queue's lock, so two submissions of the
		// same job cannot both miss each other.
		synchronized (waitingQueue) {
			for (Runnable taskInQ : waitingQueue) {
				LocalJobQueueTask<J> task = (LocalJobQueueTask<J>) taskInQ;
				if(!jobtask.isSameWith(task)) {
					continue;
				}
				if(isJobRunning(task.getTaskIndentification())){
					continue;
				}
				
				if(isNeedtoUpdateJob(task, jobtask)){
					UpdateJob(task, jobtask);
					logger.info(StringUtil.enFormat("Update Job:[%s],with new job[%s]",
							task.getTaskIndentification(), jobtask.getTaskIndentification()));
					ret = 0;
				}
				else{
					logger.info(StringUtil.enFormat("There is alread a job[%s] in waiting queue, the new job [%s] will be not added to queue", 
							task.getTaskIndentification(), jobtask.getTaskIndentification()));				
					ret = 0;				
				}
				return ret;
			}
			// If the pool has fewer live threads than its core size, execute starts the task on a
			// new thread at once without queueing it; otherwise the task goes into the priority
			// queue.
			poolExcutor.execute(jobtask);
		}
		ret = 0;
		return ret;
	}
	
	/**
	 * By default a duplicate is never used to replace the waiting task, so the new submission is
	 * dropped.
	 */
	protected boolean isNeedtoUpdateJob(LocalJobQueueTask<J> oldJob, LocalJobQueueTask<J> newJob){
		return false;
	}
	
	/**
	 * The result is ignored by addJobToWaitingQueue.
	 */
	protected boolean UpdateJob(LocalJobQueueTask<J> oldJob, LocalJobQueueTask<J> newJob){
		return true;
	}
	
	/**
	 * Compares by job identification, not by object identity, and logs every running job when no
	 * match is found.
	 */
	protected boolean isJobRunning(String jobIndentification){
		boolean isJobRunning = false;
		
		synchronized (runningQueue) {
			for (J job : runningQueue) {
				if(job.getJobIndentification().equals(jobIndentification)){
					isJobRunning = true;
					break;
				}
			}
		}
		
		if(!isJobRunning){
			logRunningJobQuueInfo();
		}
		
		return isJobRunning;
	}
	
	/**
	 * Returns a copy, so callers can iterate or change it without touching the pool; on failure
	 * the copy is empty.
	 */
	public ArrayList<Runnable> getQueuesForReadOnly() {
		ArrayList<Runnable> result = new ArrayList<Runnable>();
		try {
			result.addAll(poolExcutor.getQueue());
		} catch (Exception e) {
			logger.error("Failed to get queues for read", e);
		}
		return result;
	}
	
	/**
	 * Iterates a copy so that removals from the live queue do not disturb the loop. A null filter
	 * removes nothing.
	 */
	public void removeWaitingJob(TaskFilter<LocalJobQueueTask<J>> filter) {
		ArrayList<Runnable> waitQueue = getQueuesForReadOnly();
		
		for (Runnable runnable : waitQueue) {
			LocalJobQueueTask<J>  tempTask = (LocalJobQueueTask<J>) runnable;
			if(filter==null){
				continue;
			}
			if(!filter.isMatch(tempTask)){
				continue;
			}		
			removeWaitingJob(tempTask, filter);
		}
	}
	
	/**
	 * Returns true both when the task was removed and when no waiting task has the same
	 * identification; it returns false only when the matching task left the queue between the scan
	 * and the removal. The filter is tested on the given task, not on the queued one.
	 */
	public boolean removeWaitingJob(LocalJobQueueTask<J> jobTask, TaskFilter<LocalJobQueueTask<J>> filter) {
		BlockingQueue<Runnable> waitQueue = poolExcutor.getQueue();
		for (Runnable runnable : waitQueue) {
			LocalJobQueueTask<J>  tempTask = (LocalJobQueueTask<J>) runnable;
			if(!tempTask.isSameWith(jobTask)){
				continue;
			}
			if(!filter.isMatch(jobTask)){
				continue;
			}			
			if(waitQueue.remove(runnable)){
				logger.info("Remove a waiting job, job:"+tempTask.toString());
				return true;
			}
			else{
				logger.info("Job have already cancled or moved to running queue");
				return false;
			}
		}
		
		return true;
		
	}

	/**
	 * LinkedList.remove drops only the first element equal to the job.
	 */
	public void removeJobFromRunningQueue(J job) {
		if(job != null) {
			synchronized (runningQueue) {
				String msg = StringUtil.enFormat("Remove the job in the job queue.[%s]",
						job.toString());				
				logger.info(msg);
				runningQueue.remove(job);
			}
		}
	}
	
	/**
	 * Returns 1 when the queue is full and 0 otherwise: 4 running with a limit of 4 gives 1, and 3
	 * running gives 0.
	 */
	public int validateRunningCount()
	{
		int currentRunningJobs =getCurrentRunningJobCount();
		int maxJobCount = getMaxJobCount();
		
		logger.info("currentRunningJobs "+currentRunningJobs +" maxJobCount "+maxJobCount);
		return currentRunningJobs >=  maxJobCount?  1 : 0;
	}
	
	public void logRunningJobQuueInfo(){		
		synchronized (runningQueue) {
			for (J job : runningQueue) {
				logger.info(StringUtil.enFormat(
				        "Job %s is running",
				        job.getJobIndentification()));				
			}
		}
	}


	/**
	 * Same effect as addToRunningQueue but logs at debug level; this is the method
	 * LocalJobQueueTask.run calls.
	 */
	public void addJobToRunningQueue(J job) {
		synchronized (runningQueue) {
			if(job != null) {
				runningQueue.add(job);
			}
		}	
		if(job != null) {
			logger.debug(StringUtil.enFormat(
			        "Add job[%s] to running Queue",
			        job.getJobIndentification()));
		}
	}
	
    
}
