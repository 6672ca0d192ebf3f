package com.ca.arcflash.webservice.jobqueue;

import com.ca.arcflash.webservice.scheduler.BaseJob;

import org.apache.log4j.Logger;
import org.quartz.JobExecutionContext;

/**
 * Runnable for LocalJobQueue. While run() executes, the task's job is kept in the owning queue's
 * running list. Create time is fixed when the task is constructed and sets its priority.
 */
public abstract class LocalJobQueueTask<J extends BaseJob> implements
		Runnable {

	private static final Logger logger = Logger.getLogger(LocalJobQueueTask.class);

	protected J job;
	protected JobExecutionContext context;

	public JobExecutionContext getContext() {
		return context;
	}

	public void setContext(JobExecutionContext context) {
		this.context = context;
	}


	long taskcreatetime=System.currentTimeMillis();
	private LocalJobQueue<J> queue;
	
	public String getTaskIndentification() {
		if(job != null){
			return job.getJobIndentification();
		}		
		// Without a job, the identification is unique to this instance, so such tasks only match
		// themselves.
		return this.getClass()+"@"+hashCode();
	}

	public void setQueue(LocalJobQueue<J> queue)
	{
		this.queue =queue;			
	}


	public LocalJobQueue<J> getQueue()
	{
		return queue;			
	}

	public J getJob()
	{
		return job;			
	}
	
	public long getCreateTime()
	{
		return taskcreatetime;
	}

	public boolean isSameWith(LocalJobQueueTask<J> task) {
		if(task == null) {
			return false;
		}
		
		return task.getTaskIndentification().equals(getTaskIndentification());		
	}
	
	/**
	 * The job is added before execution and removed in finally, so it leaves the running list even
	 * when a Throwable is thrown. The queue is set by addJobToWaitingQueue before execute.
	 */
	public void run() {
		if(queue != null) {
			queue.addJobToRunningQueue(job);
		}
		try {
			beforeExecution();
			executeTask();
			afterExecution();			
		} catch (Throwable t) {
			processExcutionException(t);
		} finally {
			if(queue != null) {
				queue.removeJobFromRunningQueue(this.job);
			}			
		}
	}
	
	/**
	 * Do the execution of a job task. any Throwable thrown will be captured by processExcutionException.<br>
	 * afterExecution will not be called when Throwable thrown.
	 * @throws Throwable 
	 */
	public abstract void executeTask() throws Throwable;
	
	/**
	 * Execute some code before task execution.
	 */
	public void beforeExecution(){ }
	
	/**
	 * Execute some code after task execution.<br>
	 * Will not be executed if Throwable thrown.
	 */
	public void afterExecution(){ }
	
	/**
	 * Handle the exception during execution. <br>
	 * Override to customize your own exception handling
	 * @param t
	 */
	public void processExcutionException(Throwable t){
		logger.error("Error occur on excute", t);
	}

	
}
