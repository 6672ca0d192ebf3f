package com.ca.arcflash.webservice.service;
import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.instantvm.HypervisorType;
import com.ca.arcflash.instantvm.InstantVMConfig;
import com.ca.arcflash.instantvm.InstantVMNode;
import com.ca.arcflash.instantvm.PrecheckCriteria;
import com.ca.arcflash.instantvm.PrecheckResult;
import com.ca.arcflash.instantvm.SARJobScript.AssuredRecoveryJobScript;
import com.ca.arcflash.instantvm.SARJobScript.AssuredRecoveryNode;
import com.ca.arcflash.instantvm.SARJobScript.AssuredRecoveryTestInfo;
import com.ca.arcflash.instantvm.SessionInfo;
import com.ca.arcflash.instantvm.TestMethod;
import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.data.AssuredRecoveryJobMonitor;
import com.ca.arcflash.webservice.data.FlashJobMonitor;
import com.ca.arcflash.webservice.data.job.rps.IJobDependency;
import com.ca.arcflash.webservice.data.restore.RecoveryPoint;
import com.ca.arcflash.webservice.edge.data.policy.PolicyDeploymentError;
import com.ca.arcflash.webservice.scheduler.D2DJobMonitorSyncher;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observer;

import org.apache.log4j.Logger;

public class AssuredRecoveryService extends BaseService implements Observer,
		IJobDependency
{

	private static final Logger logger;

	private static final Map<String, AssuredRecoveryJobMonitor> arJobMonitors;

	private class ARSessionInfo
	{
		String sessionNum;
		String sessionUUID;
        boolean isEncrypted;
	}

	/**
	 * Fills arSessionList with the recovery points that match the session's time filter and
	 * backup-period mask, newest first. Returns 0 on success or when nothing matches the period.
	 * Returns 1 when the recovery points cannot be read or there are none. Returns 4 on any other
	 * exception, after clearing the list so the caller never sees a partial result.
	 */
	private int getARSessions(SessionInfo session, int filterTimeType,
			List<ARSessionInfo> arSessionList)
	{

		try
		{
			boolean isPeriodSelected = false;

			// 0xffffffffL in the filter means every period is accepted, so the period mask is only
			// applied when another value is set.
			if (session.getSessionFilter().getBackupPeriod() != 0xffffffffL)
			{
				// set period
				isPeriodSelected = true;
			}

			Date beginDate = getBeginTime(filterTimeType);
			Date endDate = getEndTime(filterTimeType, beginDate);

			RecoveryPoint[] sessionItemsList;
			try
			{
				sessionItemsList = RestoreService.getInstance()
						.getRecoveryPoints(session.getBackupDestination(),
								session.getDomain(), session.getUserName(),
								session.getPassword(), beginDate, endDate, true);
			} catch (ServiceException e)
			{
				logger.error(e);
				return 1;
			}

			if (sessionItemsList == null || sessionItemsList.length == 0)
			{
				logger.error("there are no sessions in sessionItemsList!");
				return 1;
			}

			// Sorts in ascending time order, so the last element is the latest session. This
			// comparator relies on Date.compareTo returning exactly -1, 0 or 1.
			Arrays.sort(sessionItemsList, new Comparator<RecoveryPoint>()
			{

				public int compare(RecoveryPoint obj1, RecoveryPoint obj2)
				{
					Date date1 = obj1.getTime();
					Date date2 = obj2.getTime();
					if (date1.compareTo(date2) == -1)
					{
						return -1;
					}
					if (date1.compareTo(date2) == 1)
					{
						return 1;
					}
					return 0;
				}

			});

			// Type 1 keeps only the latest session. If that session fails the period mask, nothing
			// is added and the method still returns 0.
			if (filterTimeType == 1)
			{
				// latest session
				RecoveryPoint sessionItem = sessionItemsList[sessionItemsList.length - 1];

				if (!isPeriodSelected
						|| (sessionItem.getPeriodRetentionFlag() & session
								.getSessionFilter().getBackupPeriod()) != 0L)
				{
					// The session name is the recovery point path after the "VStore\" prefix. This
					// assumes every path starts with that prefix.
					int beginIndex = "VStore\\".length();
					String currentSessionName = sessionItem.getPath()
							.substring(beginIndex);
					String currentSessionUUID = sessionItem.getSessionGuid();
					ARSessionInfo item = new ARSessionInfo();
					item.sessionNum = currentSessionName;
					item.sessionUUID = currentSessionUUID;
                    // A session counts as encrypted only when it has both a password hash and a
                    // non-zero encryption type.
                    item.isEncrypted = !StringUtil.isEmptyOrNull(sessionItem.getEncryptPasswordHash()) && sessionItem.getEncryptType() != 0;
					arSessionList.add(item);
				} else
				{
					logger.info("GetARSessions: the session no need to be checked.");
					return 0;
				}

			} else
			{
				// Walks from newest to oldest, so the list keeps the newest-first order.
				for (int i = sessionItemsList.length - 1; i >= 0; i--)
				{
					// Type 8 keeps only sessions whose overall AR test result equals 2.
					if (filterTimeType == 8
							&& sessionItemsList[i].getAROverallTestResult() != 2L)
					{
						continue;
					}

					if (!isPeriodSelected
							|| (sessionItemsList[i].getPeriodRetentionFlag() & session
									.getSessionFilter().getBackupPeriod()) != 0L)
					{
						int beginIndex = "VStore\\".length();
						String currentSessionName = sessionItemsList[i]
								.getPath().substring(beginIndex);
						String currentSessionUUID = sessionItemsList[i]
								.getSessionGuid();
						ARSessionInfo item = new ARSessionInfo();
						item.sessionNum = currentSessionName;
						item.sessionUUID = currentSessionUUID;
                        item.isEncrypted =  !StringUtil.isEmptyOrNull(sessionItemsList[i].getEncryptPasswordHash()) && sessionItemsList[i].getEncryptType() != 0;
						arSessionList.add(item);
					}
				}
			}
			return 0;
		} catch (Exception e)
		{
			logger.error(e);
			arSessionList.clear();
			return 4;
		}
	}

	public static final String AR_CONFIG_PATH;

	private List<ARJobExecuteState> arJobList = new ArrayList<ARJobExecuteState>();
	List<InstantVMConfig> arJobScripts = new ArrayList<InstantVMConfig>();

	class ARJobExecuteState
	{
		private String jobUUID;
		private boolean IsJobExecuted = false;

		public String getJobUUID()
		{
			return jobUUID;
		}

		public void setJobUUID(String jobUUID)
		{
			this.jobUUID = jobUUID;
		}

		public boolean getJobExecuted()
		{
			return IsJobExecuted;
		}

		public void setJobExecuted(boolean IsJobExecuted)
		{
			this.IsJobExecuted = IsJobExecuted;
		}

	}

	public Map<String, AssuredRecoveryJobMonitor> getAllARJobMonitors()
	{
		return arJobMonitors;
	}

	/**
	 * To add an empty job monitor of AR
	 * 
	 * @param arJobUUID
	 *            AR job UUID
	 * @return job monitor
	 */
	private AssuredRecoveryJobMonitor addARJobMonitor(String arJobUUID)
	{
		AssuredRecoveryJobMonitor monitor = null;
		synchronized (arJobMonitors)
		{
			monitor = new AssuredRecoveryJobMonitor();
			monitor.setJobUUID(arJobUUID);

			arJobMonitors.put(arJobUUID, monitor);
		}

		return monitor;
	}

	private AssuredRecoveryJobMonitor addARJobMonitor(InstantVMConfig arJobScript)
	{
		AssuredRecoveryJobMonitor jobMonitor = null;

		synchronized (arJobMonitors)
		{
			jobMonitor = new AssuredRecoveryJobMonitor();
			jobMonitor.setJobUUID(arJobScript.getIVMJobUUID());

			// Only the first node of the script is used, so a script with no nodes throws here.
			InstantVMNode arNode = (InstantVMNode) arJobScript
					.getInstantVMNodes().get(0);

			// Job type 62 is fixed for monitors built from a script. The rebuild path in
			// getAssuredRecoveryJobMonitor instead takes the type from the config.
			jobMonitor.setJobType(62L);
			jobMonitor.setJobId(arJobScript.getJobID());
			jobMonitor.setD2dUuid(arNode.getNodeUUID());
			jobMonitor.setDataStoreUUID(arNode.getSessionInfo()
					.getRpsDatastoreUUID());
			jobMonitor.setTargetRpsUUID(arNode.getSessionInfo()
					.getBackupOperatorUUID());
			jobMonitor.setVmInstanceUUID(arNode.getNodeUUID());
			jobMonitor.setFinished(false);
			jobMonitor.setJobStatus(0L);
			jobMonitor.setJobPhase(0L);
			jobMonitor.setNodeUUID(arNode.getNodeUUID());
			jobMonitor.setD2dServerName(arNode.getNodeName());
			jobMonitor.setVmHostName(arNode.getNodeName());
			jobMonitor.setCurrentSessionName(arNode.getSessionInfo()
					.getSessionNum());
			jobMonitor.setRecoveryPointServer(arNode.getSessionInfo()
					.getRecoveryPointServer());
			jobMonitor.setServerNodeName(CommonService.getInstance()
					.getLocalHostAsTrust().getName());
			jobMonitor.setDataStoreName(arNode.getSessionInfo()
					.getDataStoreName());
			jobMonitor.setNetworkSharefolder(arNode.getSessionInfo()
					.getNetworkSharefolder());
			jobMonitor.setVMConfigPath(arJobScript.getVmConfigPath());
			if (arJobScript.getHypervisorInfo() != null)
			{
				jobMonitor.setHypervisorName(arJobScript.getHypervisorInfo()
						.getHostname());
			}
			if (arNode.getTestMethods() != null)
			{
				// Only the first test method is recorded, so a non-null but empty list throws
				// here.
				jobMonitor.setTestType((arNode.getTestMethods().get(0))
						.getTestMethod());
			}

			arJobMonitors.put(arJobScript.getIVMJobUUID(), jobMonitor);
		}

		return jobMonitor;
	}

	/**
	 * Remove the job monitor of AR by job UUID in the memory NOTE: this method
	 * didn't remove the job monitor file
	 * 
	 * @param arJobUUID
	 *            AR job UUID
	 */
	public void removeARJobMonitor(String arJobUUID)
	{
		synchronized (arJobMonitors)
		{
			// The monitor is reported even when the UUID was not present, in which case remove
			// returns null.
			AssuredRecoveryJobMonitor monitor = arJobMonitors.remove(arJobUUID);

			D2DJobMonitorSyncher.reportJobMonitor(monitor);
			logger.info(String.format(
					"AR Job monitor %s was removed from the Joblist.",
					arJobUUID));
		}
	}

	/**
	 * Get all the job monitors of AR by Node UUID
	 * 
	 * @param nodeUUID
	 *            the UUID of resource which uses for getting its AR job monitor
	 * @return job monitor list of this resource
	 */
	public List<FlashJobMonitor> getArJobMonitors(String nodeUUID)
	{
		List<FlashJobMonitor> monitors = null;
		// A null or empty nodeUUID returns a snapshot of every AR monitor. Otherwise only monitors
		// whose node UUID matches, ignoring case, are returned.
		if (!StringUtil.isEmptyOrNull(nodeUUID))
		{
			monitors = new ArrayList<FlashJobMonitor>();
			synchronized (arJobMonitors)
			{
				for (AssuredRecoveryJobMonitor monitor : arJobMonitors.values())
				{
					if (nodeUUID.equalsIgnoreCase(monitor.getNodeUUID()))
					{
						monitors.add(monitor);
					}
				}
			}
		} else
		{
			synchronized (arJobMonitors)
			{
				monitors = new ArrayList<FlashJobMonitor>(arJobMonitors.values());
			}
		}
		return monitors;
	}

	/**
	 * Get the job monitor of AR, recreating it from the job script when it is
	 * not in memory
	 * 
	 * @param jobUUID
	 * @return AssuredRecoveryJobMonitor object
	 */
	public AssuredRecoveryJobMonitor getAssuredRecoveryJobMonitor(String jobUUID)
	{
		AssuredRecoveryJobMonitor monitor = null;

		logger.debug("getAssuredRecoveryJobMonitor: jobUUID =" + jobUUID);
		// Keys are looked up in upper case, so entries stored under other casing are not found
		// here. A null jobUUID throws.
		jobUUID = jobUUID.toUpperCase();

		synchronized (arJobMonitors)
		{
			monitor = arJobMonitors.get(jobUUID);

			if (monitor == null)
			{
				logger.warn(String.format(
						"AR job Monitor with UUID=%s does not exist in memory.",
						jobUUID));

				InstantVMConfig arConfig = getARJobScript(jobUUID);

				if (arConfig == null)
				{
					logger.error(String.format(
							"Failed to read the JobScript File with UUID=%s.",
							jobUUID));
					return null;
				} else
				{
					InstantVMNode node = (InstantVMNode) arConfig
							.getInstantVMNodes().get(0);
					monitor = new AssuredRecoveryJobMonitor();

					monitor.setJobUUID(jobUUID);

					monitor.setJobType(arConfig.getJobType());
					monitor.setJobId(arConfig.getJobID());
					monitor.setJobPhase(arConfig.getARJobPhase());

					monitor.setNodeUUID(node.getNodeUUID());
					monitor.setCurrentSessionName(node.getSessionInfo()
							.getSessionNum());
					monitor.setRecoveryPointServer(node.getSessionInfo()
							.getRecoveryPointServer());
					monitor.setServerNodeName(CommonService.getInstance()
							.getLocalHostAsTrust().getName());
					monitor.setDataStoreName(node.getSessionInfo()
							.getDataStoreName());
					monitor.setNetworkSharefolder(node.getSessionInfo()
							.getNetworkSharefolder());
					monitor.setVMConfigPath(arConfig.getVmConfigPath());
					if (arConfig.getHypervisorInfo() != null)
					{
						monitor.setHypervisorName(arConfig.getHypervisorInfo()
								.getHostname());
					}
					if (node.getTestMethods() != null)
					{
						monitor.setTestType((node.getTestMethods().get(0))
								.getTestMethod());
					}

					// Re-registers the job from its script before caching the rebuilt monitor.
					// This happens while the lock on arJobMonitors is held.
					setARJob(arConfig);

					arJobMonitors.put(jobUUID, monitor);
					logger.info(String
							.format("Recreated the AR job Monitor with UUID=%s successfully.",
									jobUUID));
				}
			}

			return monitor;
		}
	}

	/**
	 * Checks each restarted AR job script. A job is reported and dropped from arJobScripts once it
	 * reaches phase 12, 14 or 15, or once its agent is gone after the job has started (phase not
	 * 0). Removal goes through the iterator so the list can shrink while it is walked.
	 */
	private void monitorRestartAgentARStatus()
	{
		Iterator<InstantVMConfig> iterator = arJobScripts.iterator();
		while (iterator.hasNext())
		{
			InstantVMConfig arJobScript = iterator.next();
			String arJobUUID = arJobScript.getIVMJobUUID();
			String nodeUUID = ((InstantVMNode) arJobScript.getInstantVMNodes()
					.get(0)).getNodeUUID();
			long jobID = arJobScript.getJobID();

			// This read happens outside the arJobMonitors lock.
			if (arJobMonitors.get(arJobUUID) == null)// create jobMonitor
			{
				logger.info(String
						.format("monitorARJobStatus: create jobMonitor for arJobUUID[%s]",
								arJobUUID));
				addARJobMonitor(arJobScript);
			}

			updateArJobMonitor(arJobUUID);

			AssuredRecoveryJobMonitor jobMonitor = getAssuredRecoveryJobMonitor(arJobUUID);
			if (jobMonitor == null)
			{
				continue;
			}
			// the job has reached one of the final test phases
			if (jobMonitor.getJobPhase() == 14L
					|| jobMonitor.getJobPhase() == 12L
					|| jobMonitor.getJobPhase() == 15L)
			{
				logger.info(String
						.format("monitorARJobStatus: arJobUUID[%s] jobPhase = %d.",
								arJobUUID, jobMonitor.getJobPhase()));

				long jobStatus = getJobStatus(jobMonitor.getJobPhase());

				SetARJobStatus(arJobUUID, nodeUUID, jobID, jobStatus, null);
				iterator.remove();

			} else if (!isAgentExist(arJobUUID)
					&& jobMonitor.getJobPhase() != 0)// job is not finished,and
														// agent not exist
			{
				logger.info(String
						.format("monitorARJobStatus: arJobUUID[%s] is crashed.",
								arJobUUID));
				// Status 7 is assigned to jobs whose agent disappeared before a final phase.
				SetARJobStatus(arJobUUID, nodeUUID, jobID,
						7L, null);
				iterator.remove();
			}
		}

	}

	// only update status for AR jobs
	protected void monitorARJobStatus()
	{
		Map<String, InstantVMConfig> arJobs = getAllARJobs();

		for (Map.Entry<String, InstantVMConfig> entry : arJobs.entrySet())
		{
			String arJobUUID = entry.getKey();

			if (StringUtil.isEmptyOrNull(arJobUUID))
			{
				continue;
			}
			updateArJobMonitor(arJobUUID);
		}
	}

	public static Date getBeginOfDate(Date origianlDate)
	{
		Date start = null;
		int nRollBackHours = 0;
		int nRollBackMinutes = 0;
		int nRollBackSeconds = 0;

		nRollBackHours = getHour(origianlDate);
		nRollBackMinutes = getMinute(origianlDate);
		nRollBackSeconds = getSecond(origianlDate);
		// correct by one hour when a daylight saving shift lands next to midnight
		start = new Date(origianlDate.getTime() - nRollBackHours * 3600000L
				- nRollBackMinutes * 60000L - nRollBackSeconds * 1000L);
		if (getHour(start) == 1)
		{
			return new Date(start.getTime() - 3600000L);
		}
		if (getHour(start) == 23)
		{
			return new Date(start.getTime() + 3600000L);
		}

		return start;
	}

	public static Date addDays(Date d, int days)
	{
		long time = d.getTime();
		// Adds fixed 24-hour blocks, so across a daylight saving change the result is an hour off
		// local midnight. getBeginOfDate corrects the same drift for its own result.
		time += days * (24 * 60 * 60 * 1000L);
		return new Date(time);
	}

	public static int getHour(Date date)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar.get(Calendar.HOUR_OF_DAY);
	}

	public static int getMinute(Date date)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar.get(Calendar.MINUTE);
	}

	public static int getSecond(Date date)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar.get(Calendar.SECOND);
	}

	/*
	 * Get the begin time according to the backupTimePeriod
	 */
	public static java.util.Date getBeginTime(int type)
	{
		Date begin = null;
		Date beginTime = getBeginOfDate(new Date());
		switch (type)
		{
		case 2:
			begin = beginTime;
			break;
		case 4:
			// A begin of 6 days back plus today makes a 7-day window. Case 5 likewise yields 30
			// days, and case 3 begins at yesterday's midnight.
			begin = addDays(beginTime, -6);
			break;
		case 5:
			begin = addDays(beginTime, -29);
			break;
		case 3:
			begin = addDays(beginTime, -1);
			break;
		case -1:
		case 1:
		case 6:
		case 7:
		case 8:
			// Calendar.set keeps the current time of day, so the begin is 1970-01-01 at the
			// current local clock time, not midnight. For these types the window is effectively
			// unbounded in the past.
			Calendar date = Calendar.getInstance();
			date.set(1970, 0, 1);
			begin = date.getTime();
			break;
		}
		return begin;
	}

	/*
	 * Get the end time according to the backupTimePeriod
	 */
	public static java.util.Date getEndTime(int type, Date beginTime)
	{
		Date end = beginTime;
		switch (type)

		{
		case 2:
		case 3:
			end = addDays(beginTime, 1);
			break;
		case 4:
			end = addDays(beginTime, 7);
			break;
		case 5:
			end = addDays(beginTime, 30);
			break;
		case -1:
		case 1:
		case 7:
		case 8:
			// The open-ended filters return this far-future date directly, with no one-second
			// adjustment.
			Calendar date1 = Calendar.getInstance();
			date1.set(2999, 0, 1);
			return date1.getTime();
		case 6:
			// For type 6 the window runs from 1970 up to 29 days before today's midnight, less one
			// second. It is the complement of the type 5 window, which starts at that same
			// instant.
			end = addDays(getBeginOfDate(new Date()), -29);
			break;
		}
		// Ends one second before the computed boundary, so a day window is [midnight, next
		// midnight - 1s]. Example: type 4 begins 6 days before today's midnight and ends at 7 days
		// later minus 1s, covering today and the six days before it.
		return new Date(end.getTime() - 1000L);
	}

	private static boolean isNullorEmpty(String input)
	{
		if (input == null || input.equals(""))
		{
			return true;
		} else
		{
			return false;
		}
	}

	protected void monitorARJobExecuteState()
	{
		// Only the head of arJobList is started. Later entries wait until removeExecutedARJob
		// drops the head.
		if (arJobList.size() == 0)
		{
			return;
		}

		ARJobExecuteState arJob = arJobList.get(0);
		InstantVMConfig arConfig = getARJob(arJob.getJobUUID());

		if (!arJob.getJobExecuted() && arConfig != null)
		{
			String path = AR_CONFIG_PATH + arConfig.getIVMJobUUID() + ".xml";
			long ret = Start(getARJob(arJob.getJobUUID()), path);

			if (ret != 0)
			{
				logger.error("arjob " + arJob.getJobUUID()
						+ "start failed=" + ret);
			}

			// The job is marked executed even when Start fails, so it is not retried. It stays at
			// the head until removeExecutedARJob removes it.
			arJobList.get(0).setJobExecuted(true);
		}
	}

	private void removeExecutedARJob(String arJobUUID)
	{
		// This size check runs before taking the lock.
		if (arJobList.size() == 0)
		{
			return;
		}

		synchronized (arJobList)
		{
			// Only the head entry is removed, and only when its UUID matches exactly. The
			// "Executed" line is logged either way.
			if (arJobList.get(0).getJobUUID().equals(arJobUUID))
			{
				arJobList.remove(0);
			}
			logger.info(String.format("ARJob %s was Executed.", arJobUUID));
		}
	}

	    /**
	     * Validates every test method of every test info and returns at the first error. If
	     * validation passes, deployment goes to the RPS, agentless-share or agent-share path,
	     * chosen from the first test info and the first node.
	     */
	    public List<PolicyDeploymentError> saveAssuredRecoveryConfiguration(AssuredRecoveryJobScript config, String EdgeUUID)
	    {
	        logger.info("saveAssuredRecoveryConfiguration Start:");
	        List<PolicyDeploymentError> deployErrors = new ArrayList<PolicyDeploymentError>();
	        try
	        {	            
	            if (config == null)
	            {
	                logger.warn("Invalid parameter is null.");
	                addGeneralError(deployErrors, "-2");
	                return deployErrors;
	            }
	            deployErrors = isManagedByConsolePrecheck(EdgeUUID, config.getArNodes());
	            if (!deployErrors.isEmpty())
	            {
	                return deployErrors;
	            }
	            for(AssuredRecoveryTestInfo arTestInfo: config.getArTestInfos())
	            {
	                for(TestMethod method : arTestInfo.getTestMethods())
	                {
	                    // Only test methods 0 and 1 are accepted.
	                    if (method.getTestMethod() != 1L
	                            &&method.getTestMethod() != 0L)
	                    {
	                    	logger.error("Test method error!" + method.getTestMethod());
	                        addError(deployErrors, config.getArNodes(), 
	                                1, FlashServiceErrorCode.ASSURED_RECOVERY_TEST_METHOD_ERROR);
	                        return deployErrors;
	                    }
	                    
	                    if (arTestInfo.getSessionInfo() == null)
	                    {
	                        logger.error("Sessin info is null");
	                        addError(deployErrors, config.getArNodes(), 
	                                1, FlashServiceErrorCode.ASSURED_RECOVERY_TEST_INFO_INVALID);
	                        return deployErrors;
	                    }
	                    
	                    // Hypervisor validation for VMware or Hyper-V runs only for method 0.
	                    if (method.getTestMethod() == 0L)
	                    {
	                        if (arTestInfo.getHypervisorType() == HypervisorType.VMWARE)
	                        {      	                        	
	                            validateESX(arTestInfo, config.getArNodes(), deployErrors);
	                        }
	                        else if (arTestInfo.getHypervisorType() == HypervisorType.HYPERV)
	                        {
	                               validateHyperV(arTestInfo,config.getArNodes(), deployErrors);
	                        }
	                        if (!deployErrors.isEmpty())
	                        {
	                            return deployErrors;
	                        }
	                    }

	                    // check the prerequisites of the proxy
	                    final PrecheckCriteria criteria = new PrecheckCriteria();
	                    criteria.setAllBitMaskWithoutNFSCheck();
	                    // Maps the hypervisor type to the code used by checkPrerequisites: Hyper-V
	                    // is 0, VMware is 1, and anything else is 2.
	                    long hypervisor_type = 2L;
	                    if (arTestInfo.getHypervisorType() == HypervisorType.HYPERV)
	                    {
	                        hypervisor_type = 0L;
	                    }
	                    else if (arTestInfo.getHypervisorType() == HypervisorType.VMWARE)
	                    {
	                        hypervisor_type = 1L;
	                    }
	                    final PrecheckResult checkResult = checkPrerequisites(hypervisor_type, arTestInfo.getVmConfigPath(), "", criteria);
	                    // A failed precheck blocks deployment only when the Windows capability,
	                    // path or file system criteria fail. Failures in other criteria are
	                    // ignored here.
	                    if (!checkResult.result &&
	                            ( 
	                                    !checkResult.criteria.isWindowsServerCapable() || !checkResult.criteria.isWindowsClientOrServerCapable() ||
	                                      !checkResult.criteria.isPathValid() || !checkResult.criteria.isFileSystemValid()
	                            )
	                       )
	                    {
	                        logger.error(checkResult.errorMsg);
	                        addError(deployErrors, config.getArNodes(),
	                                1, FlashServiceErrorCode.ASSURED_RECOVERY_PROXY_NO_VALID, new String[] {checkResult.errorMsg});
	                        return deployErrors;
	                    }
 
	                    installVDDKDriver(arTestInfo, config.getArNodes(), deployErrors);
	                }
	            }            

	        }
	        catch (Exception e)
	        {
	            logger.info(String.format("saveAssuredRecoveryConfiguration Exception." + e));
	            // If config itself is null this line cannot be reached, because the null case
	            // returns earlier.
	            addError(deployErrors, config.getArNodes(),
	                    1, FlashServiceErrorCode.ASSURED_RECOVERY_DEPLOY_EXCEPTION, new String[] {e.toString()});
	            return deployErrors;
	        }
	        if (config.getArTestInfos().get(0).getSessionInfo().isRPSSession())
	        {
	            backupToRpsARDeploy(config, deployErrors);
	        }
	        else if(config.getArNodes().get(0).getIsAgentlessBackup())
	        {
	            agentlessBackupToShareFolderARDeploy(config, deployErrors);
	        }
	        else
	        {
	            agentBackupToShareFolderARDeploy(config, deployErrors);
	        }
	        return deployErrors;      
	    }
	 
}
