/*
 * Runs extended backup jobs on top of the LocalJobQueue base. It orders waiting tasks newest first
 * and decides when a queued task takes over a new task's job data. It also tracks tasks handed to
 * an RPS and reports waiting jobs to an Edge server. Tasks sent to an RPS stay in tasksAtRps until
 * callBackJob removes one and resumes it. SyncStatusTask reads the waiting queue and the
 * jobsWaitingAtRPS map, turns them into JobMonitor records and pushes them through a lazily built
 * Edge proxy; any failure drops the proxy so the next call rebuilds it. The comparator, both
 * removal methods and saveToFile cast every waiting runnable to ExtendLocalJobQueueTask, so only
 * such tasks may be queued.
 */
package com.ca.arcflash.webservice.jobqueue;

import com.ca.arcflash.common.CommonUtil;
import com.ca.arcflash.webservice.data.JobMonitor;
import com.ca.arcflash.webservice.data.vsphere.VMBackupConfiguration;
import com.ca.arcflash.webservice.data.vsphere.VirtualMachine;
import com.ca.arcflash.webservice.edge.d2dreg.ApplicationType;
import com.ca.arcflash.webservice.edge.d2dreg.D2DEdgeRegistration;
import com.ca.arcflash.webservice.edge.d2dreg.EdgeRegInfo;
import com.ca.arcflash.webservice.scheduler.extend.BaseExtendJob;
import com.ca.arcflash.webservice.scheduler.extend.ExtendLocalJobQueueTask;
import com.ca.arcflash.webservice.service.CommonService;
import com.ca.arcflash.webservice.service.VSphereService;
import com.ca.arcflash.webservice.service.internal.VSphereBackupJobTask;
import com.ca.arcflash.webservice.toedge.IEdgeD2DService;
import com.ca.arcflash.webservice.toedge.WebServiceFactory;
import com.ca.arcflash.webservice.util.WebServiceMessages;
import com.ca.arcserve.edge.app.base.serviceexception.EdgeServiceFault;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;

import org.apache.log4j.Logger;

public class ExtendBackUpJobQueue<J extends BaseExtendJob> extends LocalJobQueue<J> {
	private final static Logger logger = Logger
			.getLogger(ExtendBackUpJobQueue.class);

	/**
	 * Public so callers can wait on it; addJobToRunningQueue calls notifyAll on it after each
	 * call, even when the job is null and nothing was added.
	 */
	public final Object addingToQueueLock = new Object();
	
	/**
	 * Keyed by VM instance UUID and rebuilt from scratch on each sync of the waiting queue;
	 * removeWaitingJob(String) also drops the entry whose key equals the removed task's
	 * identification.
	 */
	protected Hashtable<String, JobMonitor> waitingJobTable = new Hashtable<String, JobMonitor>();
	/**
	 * Values must be VMBackupConfiguration, since syncRPSSWaitingQueueToEdge casts them; every
	 * access in this class synchronizes on the map itself.
	 */
	protected HashMap<String, Object> jobsWaitingAtRPS = new HashMap<String, Object>();

	/**
	 * Read once when the class is initialized and shared by every instance.
	 */
	protected static String d2dServerUUID = CommonService.getInstance()
			.getNodeUUID();

	final Timer timer = new Timer();
	String waitingQueueFileDirectory;
	String waitingQueueFileName;
	ListMarshaller<J> worker;
	
	/**
	 * Guarded by synchronizing on the map; putting a second task under the same identifier
	 * replaces the first one.
	 */
	protected final Map<String,ExtendLocalJobQueueTask<J>> tasksAtRps=new HashMap<String, ExtendLocalJobQueueTask<J>>();

	private IEdgeD2DService proxy;
	
	public ExtendLocalJobQueueTask<J> getJobSendToRps(String jobIndentifer){
		synchronized (tasksAtRps) {
			return tasksAtRps.get(jobIndentifer);
		}
	}
	
	/**
	 * The task is removed under the lock and resumed outside it, so two racing callbacks resume
	 * one task at most once; an unknown or already resumed identifier only logs an error.
	 */
	public void callBackJob(String jobIndentifer){
		ExtendLocalJobQueueTask<J> callBackTask=null;
		synchronized (tasksAtRps) {
			callBackTask=tasksAtRps.remove(jobIndentifer);
		}
		if(callBackTask!=null) callBackTask.remusePhase();
		else logger.error("Not find correctly Job to resume");
	}
	
	public void addJobsSendToRps(String jobIndentifer,ExtendLocalJobQueueTask<J> task){
		synchronized (tasksAtRps) {
			tasksAtRps.put(jobIndentifer, task);
		}
	}
	 
	
	
	// Reports the waiting jobs to the Edge server
	protected class SyncStatusTask extends TimerTask {
		@Override
		public void run() {
			syncWaitingQueueToEdge();

		}

		/**
		 * Copies the map into two parallel lists while holding its lock, then calls Edge outside
		 * the lock, so the remote call does not block code that adds or checks RPS jobs. Each
		 * record gets the same fixed phase and status codes as waiting local jobs, with the
		 * current time as its start time. An empty map sends nothing.
		 */
		void syncRPSSWaitingQueueToEdge() {
			logger.info("entered syncPRSWaitingQueueToEdge vmJobsWaitingAtRPS size "
					+ jobsWaitingAtRPS.size());
			IEdgeD2DService proxy = getEdgeConnection();
			if (null == proxy) {
				logger.info("--- syncPRSWaitingQueueToEdge, proxy1==null");
				return;
			}

			List<JobMonitor> jobMonitors = new ArrayList<JobMonitor>();
			List<String> vmInstanceUUIDs = new ArrayList<String>();
			synchronized (jobsWaitingAtRPS) {
				for (Map.Entry<String, Object> entry : jobsWaitingAtRPS
						.entrySet()) {
					String vmuuid = entry.getKey();
					VMBackupConfiguration vmConfig = (VMBackupConfiguration) entry
							.getValue();

					JobMonitor jobMonitor = new JobMonitor();
					jobMonitor.setJobPhase(8202L);
					jobMonitor.setJobType(VSphereService.VM_BACKUP_JOB_TYPE);
					jobMonitor.setJobStatus(6L);
					jobMonitor.setStartTime((new java.util.Date()).getTime());

					jobMonitor.setVmInstanceUUID(vmuuid);
					jobMonitor.setD2dServerName(vmConfig.getBackupVM()
							.getVmName());
					jobMonitor.setVmHostName(vmConfig.getBackupVM()
							.getVmHostName());

					vmInstanceUUIDs.add(vmuuid);
					jobMonitors.add(jobMonitor);

					logger.info(String.format(
							"syncPRSWaitingQueueToEdge uuid %s, vm name %s, vm host name %s",
							vmuuid, vmConfig.getBackupVM().getVmName(),
							vmConfig.getBackupVM().getVmHostName()));
				}
			}
			try {
				if (vmInstanceUUIDs.size() > 0 && jobMonitors.size() > 0) {
					proxy.syncBackupJobsStatusAll(vmInstanceUUIDs, jobMonitors);
				}

			} catch (EdgeServiceFault e) {
				// Dropping the proxy makes the next getEdgeConnection build and validate a new
				// one.
				ExtendBackUpJobQueue.this.proxy = null;
				logger.error(e);
			} catch (Exception e) {
				ExtendBackUpJobQueue.this.proxy = null;
				logger.error(e);
			}
		}

		/**
		 * Returns early when nothing is waiting locally, so RPS-waiting jobs are then not reported
		 * either. Only VSphereBackupJobTask entries are reported. The call goes out even if none
		 * of the waiting tasks matched and the lists are empty.
		 */
		void syncWaitingQueueToEdge() {
			ArrayList<Runnable> waitQueue = getQueuesForReadOnly();

			if (waitQueue.size() <= 0) {
				return;
			}

			logger.debug("Waiting Queue:" + waitQueue.size()
					+ ", Running Queue:" + runningQueue.size());

			IEdgeD2DService proxy = getEdgeConnection();
			if (null == proxy) {
				return;
			}
			// The jobs waiting at the RPS are reported over the same Edge connection.
			syncRPSSWaitingQueueToEdge();

			// Clearing before refilling makes the table hold only the current snapshot, so jobs
			// that left the queue since the last sync drop out.
			waitingJobTable.clear();

			List<String> vmInstanceUUIDs = new ArrayList<String>();
			List<JobMonitor> jobMonitors = new ArrayList<JobMonitor>();
			for (Runnable runnable : waitQueue) {
				if (runnable instanceof VSphereBackupJobTask) {
					VSphereBackupJobTask tempTask = (VSphereBackupJobTask) runnable;
					String uuid = tempTask.getVMInstanceUUID();

					JobMonitor jobMonitor = new JobMonitor();
					jobMonitor
							.setJobPhase(8202L);
					jobMonitor.setJobType(VSphereService.VM_BACKUP_JOB_TYPE);
					jobMonitor.setJobStatus(6L);
					jobMonitor
							.setJobMethod(tempTask
									.getVMBackupJob().getJobType());
					jobMonitor.setStartTime((new java.util.Date()).getTime());
					jobMonitor.setVmInstanceUUID(uuid);
					VirtualMachine tempVM = tempTask.getVirtualMachine();
					// Without a VirtualMachine the record is sent with no server name.
					if (null != tempVM) {
						jobMonitor.setD2dServerName(tempVM.getVmName());
					}

					waitingJobTable.put(uuid, jobMonitor);

					vmInstanceUUIDs.add(uuid);
					jobMonitors.add(jobMonitor);
				}
			}
			try {
				proxy.syncBackupJobsStatusAll(vmInstanceUUIDs, jobMonitors);
			} catch (EdgeServiceFault e) {
				ExtendBackUpJobQueue.this.proxy = null;
				logger.error(e);
			} catch (Exception e) {
				ExtendBackUpJobQueue.this.proxy = null;
				logger.error(e);
			}
		}
	}

	@Override
	protected void initJobQueue(){
		super.initJobQueue();
	}
	@Override
	public void destroy() {
		try {
			if (null != timer) {
				timer.cancel();
			}
			logger.debug("JobQueue" + this.queueName + "timer has been cancelled");
			poolExcutor.shutdownNow();
		} catch (Exception e) {
			logger.error(e);
		}

	}
	/**
	 * Only this constructor sets worker and the save path, so saveToFile and loadFromFile need it.
	 * For queueName "vmBackup" the file is D2DHAInstallPath + "Configuration" + separator +
	 * "vmBackup.xml".
	 */
	public ExtendBackUpJobQueue(int maxJobs, String queueName, Class<J> clz) {
		super(maxJobs, queueName);
		this.worker = new ListMarshaller<J>(clz);
		this.waitingQueueFileDirectory = CommonUtil.D2DHAInstallPath + "Configuration";
		this.waitingQueueFileName = waitingQueueFileDirectory + File.separator + queueName + ".xml";
	}

	public ExtendBackUpJobQueue(int maxJobs, String queueName) {
		super(maxJobs,queueName);
	}
	
	public ExtendBackUpJobQueue(Properties properties) {
		super(properties);
	}
	@Override
	protected PriorityBlockingQueue<Runnable> createPriorityQueue(int maxJob) {
		// PriorityBlockingQueue hands out its least element first, and a larger create time
		// compares as smaller here, so the newest task runs first: create times 200 and 100 give
		// compare = -1. Equal times fall back to hash codes, which return 0 only when both hashes
		// match.
		return new PriorityBlockingQueue<Runnable>(maxJob, new Comparator<Runnable>(){
			@Override
			public int compare(Runnable o1, Runnable o2) {
				long time1=((ExtendLocalJobQueueTask)o1).getCreateTime();
				long time2=((ExtendLocalJobQueueTask)o2).getCreateTime();
				if(time1==time2){
					return (o1.hashCode()==o2.hashCode()?0:(o1.hashCode()>o2.hashCode()?1:-1));
				}
				return time1>time2?-1:1;
			}
		});
	}
	@Override
	protected boolean isNeedtoUpdateJob(LocalJobQueueTask<J> taskInQ,LocalJobQueueTask<J> newTask) {
		if (taskInQ.getContext().getTrigger().getPriority() > newTask
				.getContext().getTrigger().getPriority()) {
			return false;
		} else if (taskInQ.getContext().getTrigger().getPriority() < newTask
				.getContext().getTrigger().getPriority()) {
			return true;
		} else {
			int inType = taskInQ.getContext().getJobDetail().getJobDataMap()
					.getInt("backupType");
			int newType = newTask.getContext().getJobDetail().getJobDataMap()
					.getInt("backupType");
			return isNeedChangeJobType(inType, newType);
		}
	}
	// Decides from the "backupType" codes whether the queued job takes the new job's type
	private boolean isNeedChangeJobType(int inType, int newType) {
		// Queued type 0 never changes, 2 yields only to 0, 1 yields to 0 or 2, and any other type
		// never changes; e.g. queued 1 with new 2 returns true.
		if (inType == 0) {
			return false;
		} else if (inType == 2) {
			if (newType == 0) {
				return true;
			} else {
				return false;
			}
		} else if (inType == 1) {
			if (newType == 0
					|| newType == 2) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	protected boolean UpdateJob(LocalJobQueueTask<J> taskInQ,LocalJobQueueTask<J> newTask) {
		try {
			// putAll overwrites keys found in both maps, "backupType" included, and keeps keys
			// only the queued task has; the queued task stays where it is in the queue.
			taskInQ.getContext().getJobDetail().getJobDataMap()
					.putAll(newTask.context.getJobDetail().getJobDataMap());
			return true;
		} catch (Throwable t) {
			logger.error(t);
			return false;
		}
	}

	@Override
	public void addJobToRunningQueue(J job) {
		// notifyAll needs this monitor held; the inner lock on runningQueue is the same one
		// removeJobFromRunningQueue takes, so adds and removes do not interleave.
		synchronized (addingToQueueLock) {

			synchronized (runningQueue) {

				if(job !=null) {
					runningQueue.add(job);
				}
				
			}
			addingToQueueLock.notifyAll();
			logger.info(getClass() + ".addingToQueueLock.notify()");
		}
	}
	@Override
	public  void removeJobFromRunningQueue(J job){
		synchronized (runningQueue) {
			runningQueue.remove(job);
		}
		
	}
	
	/**
	 * datastoreUUID must not be null, since the filter calls equals on it; tasks whose job has a
	 * null data store UUID simply don't match.
	 */
	public void removeWaitingJobByDatastoreUUID(final String datastoreUUID) {
		logger.info("Datastore " + datastoreUUID
				+ " is stopped. "
				+ "Will remove related waiting backup jobs");
		 TaskFilter<LocalJobQueueTask<J>> filter=new TaskFilter<LocalJobQueueTask<J>>(){

			@Override
			public boolean isMatch(LocalJobQueueTask<J> task) {
				return datastoreUUID.equals(task.getJob().getDataStoreUUID());
			}
			
		};
		removeWaitingJob(filter);
	}
	
	@Override
	public   void removeWaitingJob(TaskFilter<LocalJobQueueTask<J>> filter){
		// Each match is removed through the String overload, which rescans the live executor
		// queue; a null filter removes nothing.
		ArrayList<Runnable> waitQueue = getQueuesForReadOnly();
			for (Runnable runnable : waitQueue) {
				 ExtendLocalJobQueueTask<J> tempTask=(ExtendLocalJobQueueTask<J>) runnable;
				if (filter!=null&&filter.isMatch(tempTask)){
					 removeWaitingJob(tempTask.getTaskIndentification());
				}
			}
	}
	
	public  boolean removeWaitingJob(String taskIndentification){
		
		// Stops at the first task whose identification matches. It returns true after removing
		// that task and reporting the cancellation, and false if the queue no longer held the task
		// when removal was tried. With no match it logs the "none" message and still returns true.
		BlockingQueue<Runnable> waitQueue = poolExcutor.getQueue();
		for (Runnable runnable : waitQueue) {
				ExtendLocalJobQueueTask<J> tempTask=(ExtendLocalJobQueueTask<J>) runnable;
				if (tempTask.getTaskIndentification().equals(taskIndentification)) {
					if (waitQueue.remove(runnable)) {
						logger.info("Remove a waiting job");

						if (waitingJobTable.containsKey(taskIndentification)) {
							waitingJobTable.remove(taskIndentification);
						}
						tempTask.reportCancelJobMonitor();
						return true;
					} else {
						return false;
					}
				}
		}
		String activeLogs = WebServiceMessages
				.getResource("vsphereJobQueueCancelWaiting_Fail_None");
		// printActiveLog has an empty body in this class, so this line only has an effect when a
		// subclass overrides it.
		printActiveLog(1L, -1L, 1075445765L, new String[] { activeLogs, "", "",
				"", "" }, taskIndentification);
		return true;
	}

	/**
	 * Synchronized so concurrent callers build at most one proxy. The new proxy is stored only
	 * after validateUserByUUID succeeds; any exception leaves proxy null and returns null, so
	 * callers must check for null.
	 */
	protected synchronized IEdgeD2DService getEdgeConnection() {
		if (null == proxy) {
			try {
				D2DEdgeRegistration edgeReg = new D2DEdgeRegistration();
				EdgeRegInfo edgeRegInfo = edgeReg
						.getEdgeRegInfo(ApplicationType.vShpereManager);
				IEdgeD2DService newProxy = (IEdgeD2DService) WebServiceFactory
						.getEdgeService(edgeRegInfo.getEdgeWSDL(),
								IEdgeD2DService.class);
				
				newProxy.validateUserByUUID(edgeRegInfo.getEdgeUUID());
				proxy=newProxy;
				
			} catch (Exception ex) {
				logger.error(ex);
				proxy = null;
				return null;
			}
		}

		return proxy;
	}

	boolean isJobWaitingAtRPS(String jobIndentification) {
		synchronized (jobsWaitingAtRPS) {
			return jobsWaitingAtRPS.containsKey(jobIndentification);
		}
	}

	protected void printActiveLog(long level, long jobID, long resourceID,
			String[] msg, String nodeUuid) {

	}
	
	/**
	 * An empty queue deletes the earlier saved file, so a later load brings back no job that
	 * already ran. This needs the constructor that takes a class, because otherwise worker is null.
	 */
	public void saveToFile() {
	
		ArrayList<Runnable> list = getQueuesForReadOnly();
		List<J> jobs = new ArrayList<J>();
		for (Runnable r : list) {

			// Only the job inside each task is written, not the task wrapper.
			ExtendLocalJobQueueTask<J> t = (ExtendLocalJobQueueTask<J>) r;

			jobs.add(t.getJob());
		}
		worker.saveListToFile(jobs, this.waitingQueueFileName);

	}

	/**
	 * Returns an empty list when the file is missing or can't be read, since readListFromFile only
	 * logs failures.
	 */
	public List<J> loadFromFile() {
		List<J> result = new ArrayList<J>();
		worker.readListFromFile(this.waitingQueueFileName, result);
		return result;
	}

}
