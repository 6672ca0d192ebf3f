/*
 * Shared base for plan-based backup services. It validates a plan's backup configuration and folds
 * an RPS policy into it, registers and unregisters nodes and their listeners with RPS servers, and
 * runs Quartz schedulers for manual, RPS-launched, retry and makeup backup jobs. Subclasses supply
 * scheduler properties, configuration lookup, job-detail creation, the job queue and plan status
 * through abstract hooks. A typical submission checks the node and RPS state, builds a job detail
 * through getJobDetail, fills its data map, deletes any job with the same key and schedules a
 * one-shot trigger on the lazily created backup scheduler. Job names for each plan's advanced
 * schedules are kept in an in-memory map, and next run times are found by stepping through the
 * plan's triggers.
 */
package com.ca.arcflash.webservice.service.extend;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.listener.manager.ListenerManager;
import com.ca.arcflash.rps.webservice.data.host.RegisterNodeInfo;
import com.ca.arcflash.rps.webservice.data.host.RpsHost;
import com.ca.arcflash.rps.webservice.endpoint.IRPSService4D2D;
import com.ca.arcflash.service.jni.model.JProtectionInfo;
import com.ca.arcflash.service.schedule.util.AdvanceScheduleUtils;
import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.FlashServiceImpl;
import com.ca.arcflash.webservice.data.NextScheduleEvent;
import com.ca.arcflash.webservice.data.ProtectionInformation;
import com.ca.arcflash.webservice.data.backup.BackupConfiguration;
import com.ca.arcflash.webservice.data.backup.BackupRPSDestSetting;
import com.ca.arcflash.webservice.data.backup.RetryPolicy;
import com.ca.arcflash.webservice.data.backup.RpsPolicy4D2D;
import com.ca.arcflash.webservice.data.backup.extend.BaseBackupConfig;
import com.ca.arcflash.webservice.data.job.rps.BackupJobArg;
import com.ca.arcflash.webservice.data.listener.FlashListenerInfo;
import com.ca.arcflash.webservice.data.restore.CopyJob;
import com.ca.arcflash.webservice.jni.model.JJobScript;
import com.ca.arcflash.webservice.jobqueue.ExtendBackUpJobQueue;
import com.ca.arcflash.webservice.service.AbstractBackupService;
import com.ca.arcflash.webservice.service.CatalogService;
import com.ca.arcflash.webservice.service.CommonService;
import com.ca.arcflash.webservice.service.ServiceException;
import com.ca.arcflash.webservice.service.internal.BackupConverterUtil;
import com.ca.arcflash.webservice.service.rps.RPSServiceProxyManager;
import com.ca.arcflash.webservice.service.rps.SettingsService;
import com.ca.arcflash.webservice.service.validator.BackupConfigurationValidator;
import com.ca.arcflash.webservice.util.DSTUtils;
import com.ca.arcflash.webservice.util.ScheduleUtils;
import com.ca.arcflash.webservice.util.WebServiceMessages;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.triggers.AbstractTrigger;
import org.quartz.impl.triggers.SimpleTriggerImpl;

public abstract class ExtendBackupService extends AbstractBackupService
{
	
	private static final Logger logger = Logger.getLogger(ExtendBackupService.class);
	
	/**
	 * Plan configuration files are named CONFIG_PREFIX + planGlobalGuid + CONFIG_SUFFIX.
	 * getAllPlanGlobalGuids strips both constants to recover the GUID, so "Backup_abc.xml" yields
	 * "abc". Changing either value changes which files are found.
	 */
	public static final String CONFIG_PREFIX = "Backup_";
	public static final String CONFIG_SUFFIX = ".xml";
	
	/**
	 * Job data map keys, written by backupNow from a BackupJobArg and by retryFailedBackup, that
	 * carry the first job's id and the retry count into the scheduled job.
	 */
	public static final String ORIGINAL_JOB_ID = "oriJobID";
	public static final String RETRY_TIMES = "retriedTimes";
	
	/**
	 * Shared by validateBaseBackupConfig and validateRpsDestSetting. The RPS check returns the
	 * policy that is later folded into the config.
	 */
	protected BackupConfigurationValidator backupConfigurationValidator = new BackupConfigurationValidator();
	/**
	 * Values for the jobStatus argument of makeupBackup. getRetryJob and getRetryJobStatus turn
	 * them into message text and a resource key, and any other value falls back to the missed-job
	 * form.
	 */
	protected static final int missedJob = 0;
	protected static final int skippedJob = 1;
	
	/**
	 * Maps a plan global GUID to the names of Quartz jobs added through fillJobNamesMap.
	 * removeAdvScheduleJob deletes those jobs from the plan's job group and then empties the list
	 * but keeps the key.
	 */
	private Map<String,ArrayList<String>> jobNamesMap = new HashMap<String,ArrayList<String>>();

	
	/**
	 * Checks run in this order: null config, then empty plan global GUID, then empty plan GUID,
	 * then RPS policy, then the converted configuration, then the start time. The first failure
	 * throws a ServiceException with the matching error code. The return value is whatever the
	 * validator's validate returns for the converted configuration.
	 */
	public int validateBaseBackupConfig(BaseBackupConfig backupConfig) throws ServiceException
	{
		if (backupConfig == null)
		{
			throw new ServiceException("", FlashServiceErrorCode.Common_NullParameter);
		}

		if (StringUtil.isEmptyOrNull(backupConfig.getPlanGlobalGuid()))
		{
			throw new ServiceException("", FlashServiceErrorCode.EXTEND_ERR_NULL_PLAN_GLOBAL_GUID);
		}
		
		if (StringUtil.isEmptyOrNull(backupConfig.getPlanGuid()))
		{
			throw new ServiceException("", FlashServiceErrorCode.EXTEND_ERR_NULL_PLAN_GUID);
		}
		
		// This must run before the conversion. For an RPS destination it overwrites destination,
		// credentials, retention, compression and encryption on backupConfig, and
		// convert2BackupConfiguration then copies those updated values.
		validateRpsDestSetting(backupConfig);
		BackupConfiguration configuration = convert2BackupConfiguration(backupConfig);
		
		int pathMaxWithoutHostName = backupConfigurationValidator.validate(configuration);
		CommonService.getInstance().validateBackupStartTime(configuration.getStartTime());
		return pathMaxWithoutHostName;
	}
	
	/**
	 * When isD2dOrRPSDestType() is true, no RPS policy is looked up and null is returned.
	 * Otherwise the validator resolves the policy from the RPS destination setting, and a non-null
	 * policy is written into backupConfig before it is returned.
	 */
	public RpsPolicy4D2D validateRpsDestSetting(BaseBackupConfig backupConfig)
		throws ServiceException
	{
		if (backupConfig == null)
		{
			throw new ServiceException(WebServiceMessages.getResource("backupConfSettingIsNull"),FlashServiceErrorCode.Common_NullParameter);
		}
		
		if(backupConfig.isD2dOrRPSDestType())
		{
			return null;
		}
		BackupRPSDestSetting bckRpsDestSetting = backupConfig.getBackupRpsDestSetting();
		RpsPolicy4D2D policy = backupConfigurationValidator.validateBackupRPSSetting(bckRpsDestSetting);
		if(policy != null)
			updateBackupConfiguration4RPSPolicy(policy, backupConfig);
		return policy;
	}

	
	/**
	 * Credentials come from the policy's store account when it has a user name. Otherwise they
	 * come from the RPS host, and a bare user name is prefixed with the host name: host "rps01"
	 * and user "admin" give "rps01\admin", while "dom\admin" is kept unchanged.
	 */
	private void updateBackupConfiguration4RPSPolicy(RpsPolicy4D2D policy, BaseBackupConfig configuration)
	{
		configuration.setDestination(policy.getDataStoreSharedPath());
		if(StringUtil.isEmptyOrNull(policy.getStoreUserName()))
		{
			String username = configuration.getBackupRpsDestSetting().getRpsHost().getUsername();
			if (!username.contains("\\"))
				username = configuration.getBackupRpsDestSetting().getRpsHost().getRhostname() + "\\" + username;
			configuration.setUserName(username);
			configuration.setPassword(configuration.getBackupRpsDestSetting().getRpsHost().getPassword());
		}
		else
		{
			configuration.setUserName(policy.getStoreUserName());
			configuration.setPassword(policy.getStorePassword());
		}
		configuration.setRetentionCount(policy.getRetentionCount());
		configuration.setCompressionLevel(policy.getCompressionMethod());
		configuration.setEnableEncryption(policy.isEnableEncryption());
		// The encryption algorithm stays 0 unless encryption is enabled and the policy's method is
		// positive. The dedupe flag on the RPS destination setting mirrors the policy's GDD flag.
		if(policy.isEnableEncryption() && policy.getEncryptionMethod() > 0)
			// combine the flag bit with the method using bitwise OR
			configuration.setEncryptionAlgorithm(0x10000 | policy.getEncryptionMethod());
		else
			configuration.setEncryptionAlgorithm(0);
		configuration.getBackupRpsDestSetting().setDedupe(policy.isEnableGDD());
	}
	
	/**
	 * The client is built from the host's name, credentials and port. The protocol string "Http:"
	 * or "Https:" follows isHttpProtocol, and the host UUID is passed last.
	 */
	public IRPSService4D2D getRPSServiceClient(RpsHost rpsHost) throws ServiceException{
		return RPSServiceProxyManager.getRPSServiceClient(rpsHost.getRhostname(),
				rpsHost.getUsername(), rpsHost.getPassword(),
				rpsHost.getPort(),
				rpsHost.isHttpProtocol()?"Http:":"Https:",
						rpsHost.getUuid());
	}
	
	/**
	 * Returns false when there is no old config or the old one was not an RPS destination, and
	 * true when the new one is not. When both are RPS destinations, it returns true only if the
	 * host names differ ignoring case: "RPS1" against "rps1" gives false, and a null new host name
	 * gives true.
	 */
	public boolean needUnRegisterOldRPSServer(BaseBackupConfig newConfig, BaseBackupConfig oldConfig){
		if(oldConfig == null || oldConfig.isD2dOrRPSDestType())
			return false;
		if(newConfig.isD2dOrRPSDestType())
			return true;
		String newRpsHostName = newConfig.getBackupRpsDestSetting().getRpsHost().getRhostname();
		String oldRpsHostName = oldConfig.getBackupRpsDestSetting().getRpsHost().getRhostname();
		if (newRpsHostName != null && newRpsHostName.equalsIgnoreCase(oldRpsHostName))
			return false;
		return true;
	}
	
	/**
	 * Sends one unregister call per node. An empty list or a failed connection is only logged. Any
	 * exception in the loop is logged and swallowed, so nodes after the failing one are not
	 * unregistered and the caller receives no exception.
	 */
	public void unRegisterNodeToRPSServer(RpsHost rpsHost, List<RegisterNodeInfo> nodeList) throws ServiceException {
		try{
			logger.debug("UnRegister node to RPS Server:"
					+ rpsHost.getRhostname());
			if(nodeList == null || nodeList.isEmpty())
			{
				logger.error("Invalid parameter: RegisterNodeInfo List is empty.");
				return;
			}
			IRPSService4D2D client = getRPSServiceClient(rpsHost);
			if(client == null){
				logger.error("can't connect to RPS: "
						+ rpsHost.getRhostname());
				return;
			}
			
			
			for(RegisterNodeInfo nodeInfo:nodeList)
			{
				client.UnRegisterD2DFromRPS(nodeInfo);
			}
		}catch(Exception e){
			logger.error("Fail to unRegister Node from RPSServer " + rpsHost.getDisplayName(), e);
		}
	}
	
	/**
	 * Nodes are sent in batches of at most 50 through the private overload. For example, 120 nodes
	 * go as 50, 50 and 20. Exceptions from the RPS client are not caught here and reach the
	 * caller.
	 */
	public void registerNodeToRPSServer(BackupRPSDestSetting backupRPSDestSetting, List<RegisterNodeInfo> nodeList) throws ServiceException{
		logger.debug("Register node to RPS Server:"
				+ backupRPSDestSetting.getRpsHost().getRhostname());

		if(nodeList == null || nodeList.isEmpty())
		{
			logger.error("Invalid parameter: RegisterNodeInfo List is empty.");
			return;
		}
		IRPSService4D2D client = getRPSServiceClient(backupRPSDestSetting.getRpsHost());
		if(client == null){
			logger.error("can't connect to RPS: "
					+ backupRPSDestSetting.getRpsHost().getRhostname());
			return;
		}
		// temp is reused: it is cleared after each full batch, and the remainder is sent after the
		// loop.
		int NumberLimit = 50;
		List<RegisterNodeInfo> temp = new ArrayList<RegisterNodeInfo>(NumberLimit);
		for(RegisterNodeInfo rni : nodeList){
			temp.add(rni);
			if(temp.size() == NumberLimit){
				registerNodeToRPSServer(client, temp, backupRPSDestSetting.getRPSPolicyUUID());
				temp.clear();
			}
		}
		if(temp.size() > 0)
		{
			registerNodeToRPSServer(client, temp, backupRPSDestSetting.getRPSPolicyUUID());
		}
	}
	
	/**
	 * Logs every node's fields, then registers the whole batch under the given policy UUID with a
	 * single call.
	 */
	private void registerNodeToRPSServer(IRPSService4D2D client, List<RegisterNodeInfo> nodeList, String rpsPolicyUUID){
		logger.debug("Start to register Node to RPS. Policy UUID: "+rpsPolicyUUID);
		for(RegisterNodeInfo node: nodeList)
		{
			logger.debug("RegisterNodeInfo: "+ExtendServiceUtil.printObject(node, RegisterNodeInfo.class));
		}
		client.RegisterD2DListToPolicy(nodeList, rpsPolicyUUID);
	}
	
	
	/**
	 * Collects the client UUIDs of the nodes and removes them from the listener that stands for
	 * this RPS host. An empty or null list returns before any listener is built.
	 */
	public void removeRPSListener(RpsHost rpsHost,List<RegisterNodeInfo> nodeList)
	{
		if(nodeList == null || nodeList.isEmpty())
			return;
		FlashListenerInfo listener = getFlashListenerInfo(rpsHost);
		List<String> uuidList = new ArrayList<String>(nodeList.size());
		for(RegisterNodeInfo node: nodeList)
		{
			uuidList.add(node.getClientUUID());
		}
		ListenerManager.getInstance().removeFlashListenerInstUUIDList(listener, uuidList);
	}
	/**
	 * Mirror of removeRPSListener: the same UUID list is added to the listener built for the RPS
	 * host.
	 */
	public void addRPSListener(RpsHost rpsHost,List<RegisterNodeInfo> nodeList)
	{
		if(nodeList == null || nodeList.isEmpty())
			return;
		List<String> uuidList = new ArrayList<String>(nodeList.size());
		for(RegisterNodeInfo node: nodeList)
		{
			uuidList.add(node.getClientUUID());
		}
		FlashListenerInfo listener = getFlashListenerInfo(rpsHost);
		ListenerManager.getInstance().addFlashListenerInstUUIDList(listener, uuidList);
	}
	
	/**
	 * The listener is identified by a WSDL URL, built from host, protocol, port and a fixed
	 * service path, and by the server UUID. The UUID comes from SettingsService using the host's
	 * credentials.
	 */
	private FlashListenerInfo getFlashListenerInfo(RpsHost rpsHost)
	{
		FlashListenerInfo listener = new FlashListenerInfo();
		listener.setWsdlURL(RPSServiceProxyManager.makeRPSServiceURL(
				rpsHost.getRhostname(),
				rpsHost.isHttpProtocol()?"Http:":"Https:", rpsHost.getPort(),
				"/RPSWebServiceImpl/services/RPSService4D2DImpl?wsdl"));
		listener.setType(FlashListenerInfo.ListenerType.RPS);
		listener.setUuid(SettingsService.instance().getRpsServerUUID(
				rpsHost.getRhostname(),
				rpsHost.getUsername(), rpsHost.getPassword(),
				rpsHost.isHttpProtocol()?"Http:":"Https:", rpsHost.getPort()));
		return listener;
	}
	
	/**
	 * Creates and starts the backup scheduler on the first call, using subclass properties. The
	 * method is synchronized so concurrent first calls build only one. On SchedulerException the
	 * message is logged and the current field value is returned, and while that value is null the
	 * next call tries again.
	 */
	public synchronized Scheduler getBackupSchedule() {
		if (bkpScheduler != null) {
			return bkpScheduler;
		}

		try {
			Properties properties = getScheduleProperties();
			
			bkpScheduler = new StdSchedulerFactory(properties).getScheduler();
			bkpScheduler.start();
		} catch (SchedulerException e) {
			// Logs the exception object itself when it has no message, so the log line is never
			// just "null".
			logger.error((e.getMessage() == null)? e : e.getMessage());
		}

		return bkpScheduler;
	}
	
	/**
	 * Same lazy creation as getBackupSchedule, but for a separate scheduler with its own
	 * properties from getOtherScheduleProperties.
	 */
	public synchronized Scheduler getOtherScheduler() {
		if (otherScheduler != null) {
			return otherScheduler;
		}

		try {
			Properties properties = getOtherScheduleProperties();
			
			otherScheduler = new StdSchedulerFactory(properties).getScheduler();
			otherScheduler.start();
		} catch (SchedulerException e) {
			logger.error((e.getMessage() == null)? e : e.getMessage());
		}

		return otherScheduler;
	}
	
	
	
	/**
	 * Uses the bkpScheduler field directly, so the scheduler must already have been created. Any
	 * exception is logged, and then the remaining names are neither deleted nor cleared from the
	 * list.
	 */
	protected void removeAdvScheduleJob(String planGlobalGuid){
		try
		{
			ArrayList<String> jobNameList = jobNamesMap.get(planGlobalGuid);
			if(jobNameList != null)
			{
				for(String jobName : jobNameList)
				{
					// Each job is looked up in the plan's group, the same group
					// getBackupJobGroupName gives for retry and makeup jobs.
					bkpScheduler.deleteJob(new JobKey(jobName, getBackupJobGroupName(planGlobalGuid)));
				}
				jobNameList.clear();
				jobNamesMap.put(planGlobalGuid, jobNameList);
			}
		}
		catch(Exception e)
		{
			logger.error("removeVMScheduleJob", e);
		}
	}
	
	/**
	 * Creates the list on first use for a plan. Names are appended as given, so a repeated name
	 * appears twice and is deleted twice.
	 */
	protected void fillJobNamesMap(String planGlobalGuid, String jobName){
		ArrayList<String> jobNameList = jobNamesMap.get(planGlobalGuid);
		if(jobNameList == null)
		{
			jobNameList = new ArrayList<String>();
			jobNamesMap.put(planGlobalGuid, jobNameList);
		}
		jobNameList.add(jobName);
	}
	/**
	 * Only the plan GUID and backup type are stored in the job's data map.
	 */
	protected void fillJobDetailDataMap(JobDetail jd, String planGlobalGuid, int backupType, boolean isGenerateCatalog){
		jd.getJobDataMap().put("planGlobalGuid", planGlobalGuid);
		jd.getJobDataMap().put("backupType", backupType);
	}
	
	/**
	 * Example: plan "p1" and schedule "s2" give "BackupTrigger_p1_s2". replaceNull guards the GUID
	 * part.
	 */
	protected String getBackupTriggerName(String planGlobalGuid, String scheduleId)
	{
		return "BackupTrigger_" + StringUtil.replaceNull(planGlobalGuid) + "_" + scheduleId;
	}
	/**
	 * Example: "BackupJobGroup_p1". Manual, retry, makeup and advanced-schedule jobs of one plan
	 * are addressed through this group.
	 */
	public String getBackupJobGroupName(String planGlobalGuid) {
		return "BackupJobGroup_"+ StringUtil.replaceNull(planGlobalGuid);
	}
	
	/**
	 * Returns two entries whose backup type is 0 (full) and 1 (incremental). Only the next run
	 * time and its timezone offset are filled, from getNextRunTime. Returns null when config is
	 * null or the backup scheduler has not been created. Any throwable becomes an internal error
	 * fault.
	 */
	public ProtectionInformation[] updateProtectionInformation(BaseBackupConfig config) throws ServiceException {
		try{
			
			if (config == null || bkpScheduler == null)
				return null;
			
			ProtectionInformation[] result = new ProtectionInformation[2];
			
			ProtectionInformation info = new ProtectionInformation();
			info.setBackupType(0);
			result[0] = info;
			
			info = new ProtectionInformation();
			info.setBackupType(1);
			result[1] = info;
			
			if (bkpScheduler != null) {
				Date[] nextRunTimeResult = getNextRunTime(config);
				
				
				
				for(ProtectionInformation protectionInfo : result) {
					Date nextRunTime = null;
					
					if (protectionInfo.getBackupType() == 0) {
						nextRunTime = nextRunTimeResult[0];
					}else if (protectionInfo.getBackupType() == 1) {
						nextRunTime = nextRunTimeResult[1];
					}
					
					if (nextRunTime != null) {
						protectionInfo.setNextRunTime(nextRunTime);
						protectionInfo.setNextTimeZoneOffset(DSTUtils.getTimezoneOffset(nextRunTime));
					}
				} // end for
			
			}// end if
			
			logger.debug(StringUtil.convertArray2String(result));
			logger.debug("updateProtectionInformation() - end");
			return result;
		}catch(Throwable e){
			logger.error("updateProtectionInformation()",e);
			throw generateInternalErrorAxisFault();
		}
	}
	
	
	/**
	 * Asks the native facade for protection data at the destination, using credentials split by
	 * getCONN_INFO. It then converts the results and overlays next run times from the scheduler.
	 */
	public ProtectionInformation[] getProtectionInformation(BaseBackupConfig config) throws ServiceException {
		if (config == null)
			return null;

		boolean isDedupe = false;
		// Dedupe only applies to an RPS destination that has a destination setting. Otherwise it
		// stays false.
		if (!config.isD2dOrRPSDestType() &&
				config.getBackupRpsDestSetting() != null)
			isDedupe = config.getBackupRpsDestSetting().isDedupe();

		CONN_INFO info = getCONN_INFO(config);
		
		try{
			JProtectionInfo[] sources = getNativeFacade().GetProtectionInformation(config.getDestination(), info.getDomain(), info.getUserName(), info.getPwd());
			JProtectionInfo[] temps = new JProtectionInfo[2];
			List<ProtectionInformation> returnProtectionInformationArray = new ArrayList<ProtectionInformation>();
			if (sources == null || sources.length == 0)
            {
				// With no native results, the raw null or empty array goes straight to the
				// converter.
				returnProtectionInformationArray = protectionInformationConverter.convert(sources, isDedupe);
			}
			else
			{
				// The type match ignores case. If several entries share a type, the last one wins.
				// Other types are dropped, and a type that is absent leaves a null slot for the
				// converter.
				for(JProtectionInfo jInfo : sources) {
					if (jInfo.getType().toLowerCase().equals("full"))
						temps[0] = jInfo;
					if (jInfo.getType().toLowerCase().equals("incremental"))
						temps[1] = jInfo;
				}
				
				returnProtectionInformationArray = protectionInformationConverter.convert(temps, isDedupe);
			}

			if (bkpScheduler != null) {
				Date[] nextRunTimeResult = getNextRunTime(config);
				for(ProtectionInformation protectionInfo : returnProtectionInformationArray) {
					Date nextRunTime = null;
					
					if (protectionInfo.getBackupType() == 0) {
						nextRunTime = nextRunTimeResult[0];
					}else if (protectionInfo.getBackupType() == 1) {
						nextRunTime = nextRunTimeResult[1];
					}
					
					if (nextRunTime != null) {
						protectionInfo.setNextRunTime(nextRunTime);
						protectionInfo.setNextTimeZoneOffset(DSTUtils.getTimezoneOffset(nextRunTime));
					}
				}
			}
			// Ensures the caller always gets at least one element, a default
			// ProtectionInformation, when conversion produced none.
			if(returnProtectionInformationArray == null || returnProtectionInformationArray.size() == 0)
				returnProtectionInformationArray.add(new ProtectionInformation());
			return returnProtectionInformationArray.toArray(new ProtectionInformation[0]);
		}catch(Throwable e){
			logger.error("getProtectionInformation()", e);
			throw generateInternalErrorAxisFault();
		}
	}
	
	/**
	 * Slot 0 holds the next full backup and slot 1 the next incremental one. The next schedule
	 * event fills its own slot first. Then, for up to 8 days after that event, each round picks
	 * the plan trigger that fires earliest after beginDate and fills the empty slot for that
	 * trigger's group. Example: an incremental event on day 0 at 10:00 fills slot 1, and a full
	 * trigger firing on day 5 fills slot 0, which ends the loop.
	 */
	private Date[] getNextRunTime(BaseBackupConfig config){
		Date[] result = new Date[2];
		
		try {
			NextScheduleEvent event = getNextScheduleEvent(config);
			
			if (event == null)
				return result;
			
			// Any event type other than 0 is recorded as incremental.
			if (event.getBackupType() == 0) 
				result[0] = event.getDate();
			else 
				result[1] = event.getDate();
			
			Date beginDate = event.getDate();
			
			Calendar endCal = Calendar.getInstance();
			endCal.setTime(beginDate);
			// The 8-day window bounds the search, so a slot whose trigger does not fire within it
			// stays null.
			endCal.add(Calendar.DAY_OF_MONTH, 8);
			
			
			Date endDate = endCal.getTime();
			
			List<Trigger> backupTriggers = getBackupTriggers(config.getPlanGlobalGuid());
			
			while(beginDate.compareTo(endDate) < 0 && backupTriggers.size() > 0) {
				Trigger resultTrigger = null;
				Date resultDate = null;
				
				for (Trigger trigger : backupTriggers) {
					if (resultTrigger == null) {
						resultTrigger = trigger;
						resultDate = trigger.getFireTimeAfter(beginDate);
						continue;
					}
					
					int compareResult = resultDate.compareTo(trigger.getFireTimeAfter(beginDate));
					
					if (compareResult == 0) {
						// On equal fire times, the trigger with the higher priority replaces the
						// current pick, because a positive difference means the new trigger's
						// priority is larger.
						compareResult = trigger.getPriority() - resultTrigger.getPriority();
					}

					if (compareResult > 0){
						resultTrigger = trigger;
						resultDate = trigger.getFireTimeAfter(beginDate);
					}
				} // end for
				
				
				if (((AbstractTrigger)resultTrigger).getGroup().equals(getFullBackupTriggerGroupName(config.getPlanGlobalGuid())) && result[0] == null) {
					result[0] = resultDate;
				}else if (((AbstractTrigger)resultTrigger).getGroup().equals(getIncBackupTriggerGroupName(config.getPlanGlobalGuid())) && result[1] == null) {
					result[1] = resultDate;
				}
				
				// Stepping beginDate to the chosen fire time makes the next round look strictly
				// later. Triggers of other groups are passed over without filling a slot.
				beginDate = resultDate;
				
				if (result[0] != null && result[1] != null)
					break;
			}
			
			return result;
		}catch(Exception e) {
			logger.error(e);
			return result;
		}
	}
	
	/**
	 * Creates the backup scheduler if needed and returns null when it still cannot be obtained.
	 * Otherwise it returns getNewNextEvent for the plan. Throwables are wrapped as internal
	 * errors.
	 */
	public NextScheduleEvent getNextScheduleEvent(BaseBackupConfig config) throws ServiceException {
		logger.debug("getNextScheduleEvent() - start");
		try {
			if (getBackupSchedule() == null)
				return null; 
	
			return getNewNextEvent(config.getPlanGlobalGuid());
		}catch(Throwable e) {
			logger.error("getNextScheduleEvent()",e);
			throw generateInternalErrorAxisFault();
		}
	}
	
	public CONN_INFO getCONN_INFO(BaseBackupConfig config) {
		
		CONN_INFO info = new CONN_INFO();
		if (config != null) {
			String domain = "";
			String userName = config.getUserName();
			String pwd = "";
			
			if (userName != null && userName.trim().length() > 0) {
				userName = userName.trim();
				int index = userName.indexOf("\\");
				if (index > 0) {
					domain = userName.substring(0, index);
					userName = userName.substring(index+1);
				}
	    		
				pwd = config.getPassword();
			} 
			
			info.setDomain(domain);
			info.setUserName(userName);
			info.setPwd(pwd);
		}
		
		if(info.getDomain() == null)
			info.setDomain("");
		if(info.getUserName() == null)
			info.setUserName("");
		if(info.getPwd() == null)
			info.setPwd("");
		return info;
	}
	
	/**
	 * Example: "D:\bk", "node1", "42" give "D:\bk\node1[42]". getLastFolderName strips the
	 * bracketed id from such a name.
	 */
	public String initBackupDestination(String path, String nodeName, String nodeID)
	{
		return path + "\\" + nodeName + "[" + nodeID + "]";
	}
	
	/**
	 * Builds a new BackupConfiguration from the plan config field by field. The plan global GUID
	 * goes to setPlanGUID and the plan GUID to setPlanId, and any BackupConfiguration field not
	 * listed keeps its default. Returns null for a null config.
	 */
	public BackupConfiguration convert2BackupConfiguration(BaseBackupConfig config)
	{
		if(config == null)
			return null;
		BackupConfiguration result = new BackupConfiguration();
		result.setAdminPassword(config.getAdminPassword());
		result.setAdminUserName(config.getAdminUserName());
		result.setAdvanceSchedule(config.getAdvanceSchedule());
		result.setBackupDataFormat(config.getBackupDataFormat());
		result.setBackupRpsDestSetting(config.getBackupRpsDestSetting());
		result.setBackupStartTime(config.getBackupStartTime());
		result.setChangedBackupDest(config.isChangedBackupDest());
		result.setChangedBackupDestType(config.getChangedBackupDestType());
		result.setCheckRecoveryPoint(config.isCheckRecoveryPoint());
		result.setCommandAfterBackup(config.getCommandAfterBackup());
		result.setCommandAfterSnapshot(config.getCommandAfterSnapshot());
		result.setCommandBeforeBackup(config.getCommandBeforeBackup());
		result.setCompressionLevel(config.getCompressionLevel());
		result.setD2dOrRPSDestType(config.isD2dOrRPSDestType());
		result.setDestination(config.getDestination());
		result.setDisablePlan(config.isDisablePlan());
		result.setEmail(config.getEmail());
		result.setEnableEncryption(config.isEnableEncryption());
		result.setEnablePreExitCode(config.isEnablePreExitCode());
		result.setEncryptionAlgorithm(config.getEncryptionAlgorithm());
		result.setEncryptionKey(config.getEncryptionKey());
		result.setFullBackupSchedule(config.getFullBackupSchedule());
		result.setIncrementalBackupSchedule(config.getIncrementalBackupSchedule());
		result.setPassword(config.getPassword());
		result.setPlanGUID(config.getPlanGlobalGuid());
		result.setPlanId(config.getPlanGuid());
		result.setPlanTaskUUID(config.getPlanTaskUUID());
		result.setPreExitCode(config.getPreExitCode());
		result.setPrePostPassword(config.getPrePostPassword());
		result.setPrePostUserName(config.getPrePostUserName());
		result.setResyncBackupSchedule(config.getResyncBackupSchedule());
		result.setRetentionCount(config.getRetentionCount());
		result.setRetentionPolicy(config.getRetentionPolicy());
		result.setRunCommandEvenFailed(config.isRunCommandEvenFailed());
		result.setSkipJob(config.isSkipJob());
		result.setStartTime(config.getStartTime());
		result.setThrottling(config.getThrottling());
		result.setUserName(config.getUserName());
		return result;
	}
	
	/**
	 * Maps 0, 1 and 2 to full, incremental and resync job names, and any other value to "". These
	 * names become part of retry and makeup job names.
	 */
	public String getJobName(int backupType)
	{
		String jobName = "";
		switch(backupType)
		{
			case 0:
				jobName = "FullBackupJob";
				break;
			case 1:
				jobName = "IncrementalBackupJob";
				break;
			case 2:
				jobName = "ResyncBackupJob";
				break;
		}
		return jobName;
	}
	
	/**
	 * A null script returns 0 without reaching native code. Otherwise it returns the native backup
	 * result, and any throwable becomes an internal error fault.
	 */
	public long backup(JJobScript jobScript) throws ServiceException
	{
		try{
			logger.info("Submit backup jobscript: "+
					ExtendServiceUtil.printObject(jobScript, JJobScript.class));
			if(jobScript == null )
				return 0;
			long ret = getNativeFacade().backup(jobScript);
			logger.info("Native backup return: " + ret);
			return ret;
		}catch(Throwable e){
			logger.error("Fail to submit backup jobscript into native facade.", e);
			throw generateInternalErrorAxisFault();
		}
	}
	
	/**
	 * Manual backup. The running-job check and the RPS readiness check run before the scheduler is
	 * touched, and either may throw. The return value 0 only means the job was scheduled.
	 */
	public long backup(int backupType, String jobName, String planGlobalGuid, String nodeUUID) throws ServiceException{
		checkBackupJobRunning(nodeUUID);
		checkRPS4Backup(getBackupConfiguration(planGlobalGuid));
		JobDetail jobDetail = null;
		try {
			// The "ManualFlag" flag is passed to the subclass's job-detail factory, and the data
			// map then marks the job manual with period retention flag 0.
			jobDetail = getJobDetail(planGlobalGuid, nodeUUID, backupType, "ManualFlag");
			jobDetail.getJobDataMap().put("manualFlag", true);
			jobDetail.getJobDataMap().put("backupType", backupType);
			jobDetail.getJobDataMap().put("jobName", jobName);
			jobDetail.getJobDataMap().put("planGlobalGuid", planGlobalGuid);
			jobDetail.getJobDataMap().put("nodeUUID", nodeUUID);
			jobDetail.getJobDataMap().put("periodRetentionFlag", 0);
			
			SimpleTriggerImpl trigger = ScheduleUtils.makeImmediateTrigger(0, 0);
			trigger.setName(jobDetail.getKey().getName() + "_Trigger");
				
			// A pending job with the same key is removed first so scheduleJob does not fail on a
			// duplicate key, and a re-submission replaces the earlier one.
			deleteJob(jobDetail);
			getBackupSchedule().scheduleJob(jobDetail, trigger);
		}catch(SchedulerException se){
			logger.error("Scheduler exception, delete the job", se);
			try{
				deleteJob(jobDetail);
			}catch(Throwable t){
				logger.debug("Ignore", t);
			}
			
			throw generateInternalErrorAxisFault();
		}catch(Throwable e){
			logger.error("backup("+backupType+","+jobName+","+planGlobalGuid +","+nodeUUID+")", e);
			throw generateInternalErrorAxisFault();
		}
		return 0;
	}
	
	/**
	 * Nodes are submitted in array order. The first exception stops the rest and propagates. Each
	 * element is the 0 returned by backup. An empty or null array returns null.
	 */
	public long[] backupMultipleNode(int backupType, String jobName, String planGlobalGuid, String[] nodeUUIDs) throws ServiceException{
		if(nodeUUIDs == null || nodeUUIDs.length == 0)
		{
			logger.error("Invalid parameter: nodeUUIDs is null");
			return null;
		}
		long[] result = new long[nodeUUIDs.length];
		for(int i = 0; i<nodeUUIDs.length; ++i)
		{
			result[i] = backup(backupType, jobName, planGlobalGuid, nodeUUIDs[i]);
		}
		return result;
	}
	/**
	 * Looks up the job by its name and group in the backup scheduler and deletes it only if
	 * present. A null job or key does nothing, and errors are logged as warnings, never thrown.
	 */
	private void deleteJob(JobDetail jobDetail)
	{
		if(jobDetail == null || jobDetail.getKey() == null)
			return;
		try {
	    	JobDetail jd = getBackupSchedule().getJobDetail(new JobKey(jobDetail.getKey().getName(), jobDetail.getKey().getGroup()));
	    	if (jd != null) {
	    		logger.info("Find an immediate job:" + jd.toString());
	    		getBackupSchedule().deleteJob(new JobKey(jobDetail.getKey().getName(), jobDetail.getKey().getGroup()));
	    	}
	    }catch (Exception e) {
			logger.warn("Error occurs to delete immediate job from scheduler", e);
		}
	}
	
	/**
	 * Example: "p1", "n1", 7 give "p1_n1_7". rpsCallBack uses this string as the job-queue key.
	 */
	public static String generateJobIdentity(String guid, String nodeUuid, long jobid)
	{
		return guid + "_"+nodeUuid + "_" + jobid;
	}
	
	/**
	 * The plan GUID is stored as the job detail group and the node UUID as both job detail name
	 * and server UUID. backupNow and rpsCallBack read these back. backupRpsDestSetting must not be
	 * null, and dependencies come from the subclass's getDependencies.
	 */
	public BackupJobArg generateBackupJobArg(long jobId, String jobName, long jobType, int jobMethod, String planGlobalGuid,
			String nodeUUID, String nodeName, int periodRetentionFlag, BackupRPSDestSetting backupRpsDestSetting, long scheduledTime, boolean isManual, long oriJobID, int retryTimes)
	{
		BackupJobArg arg = new BackupJobArg();
		arg.setJobId(jobId);
		arg.setJobName(jobName);
		arg.setJobType(jobType);
		arg.setJobMethod(jobMethod);
		arg.setVM(false);
		arg.setJobDetailGroup(planGlobalGuid);
		arg.setJobDetailName(nodeUUID);
		arg.setD2dServerUUID(nodeUUID);
		arg.setD2dServerName(nodeName);
		arg.setPeriodRetentionFlag(periodRetentionFlag);
		arg.setPolicyUUID(backupRpsDestSetting.getRPSPolicyUUID());
		arg.setDataStoreUUID(backupRpsDestSetting.getRPSDataStore());
		arg.setDataStoreName(backupRpsDestSetting.getRPSDataStoreDisplayName());
		arg.setScheduledTime(scheduledTime);
		arg.setManual(isManual);
		arg.setOriJobID(oriJobID);
		arg.setRetryTimes(retryTimes);
		arg.setJobDependencies(getDependencies(planGlobalGuid, periodRetentionFlag));
		
		return arg;
	}
	
	public abstract String[] getDependencies(String planGlobalGuid, int periodRetentionFlag);
	/**
	 * Schedules an RPS-launched job right away. If handleErrorFromRPS returns -1, it returns -1
	 * without scheduling. A plan without configuration raises Backup_NoBackupConfiguration. Unlike
	 * manual backup, no running-job or RPS readiness check is made here.
	 */
	public long backupNow(BackupJobArg arg) throws ServiceException{
		if(arg == null)
			return -1;
		if (handleErrorFromRPS(arg) == -1)
			return -1;
		if(getBackupConfiguration(arg.getJobDetailGroup()) == null){
			logger.debug("There is no backup configuration, return error code");
			throw generateAxisFault(FlashServiceErrorCode.Backup_NoBackupConfiguration);
		}
		JobDetail jobDetail = null;
		try{
			
			// The "LaunchByRPS" flag is passed to the job-detail factory. The data map carries
			// every field of the argument, including job id, scheduled time, catalog flag,
			// original job id and retry count.
			jobDetail = getJobDetail(arg.getJobDetailGroup(), arg.getJobDetailName(), arg.getJobMethod(), "LaunchByRPS");
			jobDetail.getJobDataMap().put("launchByRPS", true);
			jobDetail.getJobDataMap().put("manualFlag", arg.isManual());
			jobDetail.getJobDataMap().put("backupType", arg.getJobMethod());
			jobDetail.getJobDataMap().put("jobName", arg.getJobName());
			jobDetail.getJobDataMap().put("planGlobalGuid", arg.getJobDetailGroup());
			jobDetail.getJobDataMap().put("nodeUUID", arg.getJobDetailName());
			jobDetail.getJobDataMap().put("periodRetentionFlag", arg.getPeriodRetentionFlag());
			jobDetail.getJobDataMap().put("jobID", arg.getJobId());
			jobDetail.getJobDataMap().put("scheduledTime", arg.getScheduledTime());
			jobDetail.getJobDataMap().put("rpsCatalogGeneration", arg.isEnableCatalog());
			jobDetail.getJobDataMap().put(ORIGINAL_JOB_ID, arg.getOriJobID());
			jobDetail.getJobDataMap().put(RETRY_TIMES, arg.getRetryTimes());
			
			SimpleTriggerImpl trigger = ScheduleUtils.makeImmediateTrigger(0, 0);
			trigger.setName(jobDetail.getKey().getName() + "_Trigger");
				
			deleteJob(jobDetail);
			getBackupSchedule().scheduleJob(jobDetail, trigger);
		}catch(SchedulerException se){
			logger.error("Scheduler exception, delete the job", se);
			try{
				deleteJob(jobDetail);
			}catch(Throwable t){
				logger.debug("Ignore", t);
			}
			
			throw generateInternalErrorAxisFault();
		}catch(Throwable e){
			logger.error("backupNow(BackupJobArg arg)", e);
			throw generateInternalErrorAxisFault();
		}
		logger.debug("backup() - end");
		return 0;
	}
	
	/**
	 * Does not schedule anything. After the same guards as backupNow plus the running-job check,
	 * it calls callBackJob on the job queue with the key built by generateJobIdentity. Returns 0
	 * on success and -1 when the argument is null or RPS reported an error.
	 */
	public long rpsCallBack(BackupJobArg arg) throws ServiceException{
		if(arg == null)
			return -1;
		if (handleErrorFromRPS(arg) == -1)
			return -1;
		if(getBackupConfiguration(arg.getJobDetailGroup()) == null){
			logger.debug("There is no backup configuration, return error code");
			throw generateAxisFault(FlashServiceErrorCode.Backup_NoBackupConfiguration);
		}
		checkBackupJobRunning(arg.getJobDetailName());
		try{
			String key = ExtendBackupService.generateJobIdentity(arg.getJobDetailGroup(), arg.getJobDetailName(), arg.getJobId());
			this.getJobQueue().callBackJob(key);
		}catch(Throwable e){
			logger.error("backupNow(BackupJobArg arg)", e);
			throw generateInternalErrorAxisFault();
		}
		return 0;
	}
	
	
	/**
	 * Quartz properties for the backup scheduler, read only when getBackupSchedule builds it.
	 */
	protected abstract Properties getScheduleProperties();
	/**
	 * Quartz properties for the second scheduler built by getOtherScheduler.
	 */
	protected abstract Properties getOtherScheduleProperties();
	/**
	 * backupNow and rpsCallBack treat a null result as a plan without configuration, and backup
	 * passes it to checkRPS4Backup.
	 */
	public abstract BackupConfiguration getBackupConfiguration(String planGlobalGuid) throws ServiceException;
	/**
	 * Called before manual backup and RPS callbacks; an exception from it stops them before
	 * anything is scheduled.
	 */
	public abstract void checkBackupJobRunning(String nodeUUID) throws ServiceException;
	
    protected abstract JobDetail generateJobDetail(String planGlobalGuid, int backupType);
    protected abstract JobDetail getJobDetail(String planGlobalGuid, int backupType, String flag);
    /**
     * Called by backup with "ManualFlag" and by backupNow with "LaunchByRPS".
     */
    protected abstract JobDetail getJobDetail(String planGlobalGuid, String nodeUUID, int backupType, String flag);
    /**
     * Used by retry and makeup scheduling with an explicit job name and the plan's job group.
     */
    protected abstract JobDetail getJobDetail(String jobName, String jobGroup);
    public abstract void resumeAllPlanSchedule();
    public abstract void dealWithMissedBackup();
    /**
     * A true result makes retryFailedBackup and makeupBackup return without scheduling.
     */
    public abstract boolean isPlanDisabled(String planGlobalGuid, String nodeUUID);
    public abstract ExtendBackUpJobQueue<?> getJobQueue();
    
    /**
     * Converts the plan config and applies the same RPS check as the overload below.
     */
    public RpsPolicy4D2D checkRPS4Backup(BaseBackupConfig config) throws ServiceException {
    	BackupConfiguration configuration = convert2BackupConfiguration(config);
    	return checkRPS4Backup(configuration);
    }
	/**
	 * Returns null for a null configuration, for one where isD2dOrRPSDestType() is true, or when
	 * it has no RPS destination setting. Otherwise SettingsService checks the RPS server and
	 * datastore, and its exception aborts a manual backup.
	 */
	public RpsPolicy4D2D checkRPS4Backup(BackupConfiguration configuration) throws ServiceException {
		logger.debug("Check RPS server and datastore status for backup job");
		if(configuration == null || configuration.isD2dOrRPSDestType()) {
			return null;
		}
		BackupRPSDestSetting setting = null;
		if ((setting = configuration.getBackupRpsDestSetting()) == null)
			return null;
		return SettingsService.instance().checkRPS4Backup(setting);
	}

	/** {@inheritDoc} */
	public RetryPolicy getRetryPolicy(String jobTypeName) {
		// Reads the policy from CommonService. A missing policy becomes the catalog default for
		// RETRY_CATALOG, or a new RetryPolicy otherwise. If reading throws, an activity entry is
		// logged and null is returned. A policy that fails the checks below is replaced by a new
		// RetryPolicy after logging.
		logger.debug("getRetryPolicy - start");
		RetryPolicy result = null;
		
		boolean error = false;
		String msg = "";
		try {
			result = CommonService.getInstance().getRetryPolicy(jobTypeName);
			if (result == null)
			{
				// The type name is compared only when it is non-null, so a null type gets the
				// plain default.
				if(jobTypeName!=null && jobTypeName.equals(CommonService.RETRY_CATALOG))
				    result = CatalogService.getInstance().defaultRetryPolicy();
				else
					result = new RetryPolicy();
			}
				
				
		}
		catch (Exception e) {
			error = true;
			msg = e.getMessage();
			
			getNativeFacade().addLogActivity(1L,
	    				8451L,
	    				WebServiceMessages.getResource("retryPolicyReadError"),
	    				"", "", "", "");
			
			logger.error("getRetryPolicy - " + e.getMessage(), e);
		}
		
		
		
		if (!error) {
			// Example: enabled, failed retry on, maxTimes 3, not immediate and timeToWait 0 is
			// reported as an invalid TimeToWait and replaced by the default.
			if (result.isEnabled() && result.isFailedEnabled()) {
				if (result.getMaxTimes() <= 0) {
					error = true;
					msg = "invalid MaxTimes attribute";
				} else if (!result.isImmediately() && result.getTimeToWait() <= 0) {
					error = true;
					msg = "invalid TimeToWait attribute";
				}
			}
			
			// nearToNextEvent must be positive whenever either failed or missed retry is on,
			// because retryFailedBackup and makeupBackup add it to the current time.
			if (!error && result.isEnabled() && ((result.isFailedEnabled() || result.isMissedEnabled())
					&& result.getNearToNextEvent() <= 0)) {
				error = true;
				msg = "invalid NearToNextEvent attribute";
			}
			
			if (error) {
				getNativeFacade().addLogActivity(1L,
	    				8451L,
	    				WebServiceMessages.getResource("retryPolicyReadError"),
	    				"", "", "", "");
				
				logger.debug("getRetryPolicy - " + msg);
				result = new RetryPolicy();
			}
		}

		logger.debug("getRetryPolicy - end");
		
		return result;
	}
	
	/**
	 * Accepts by file name alone and ignores the directory. The prefix and suffix match is
	 * case-sensitive, so "backup_x.XML" is rejected.
	 */
	protected class PlanFilter implements FilenameFilter{
		public boolean accept(File file, String name) {
			//naming rule: Backup_ + planGlobalguid + .xml
			if(name.startsWith(CONFIG_PREFIX)
					&& name.endsWith(CONFIG_SUFFIX))
				return true;
			return false;
		}
	}
	
	/**
	 * A missing folder or no matching files gives an empty list. Otherwise there is one GUID per
	 * file in listFiles order, each taken from between the prefix and the suffix.
	 */
	public List<String> getAllPlanGlobalGuids(String configFolderPath){
		logger.debug("get all plan global guids from " + configFolderPath);
		File dir = new File(configFolderPath);
		if(!dir.exists() || !dir.isDirectory()){
			return new ArrayList<String>(0);
		}
		File[] files = dir.listFiles(new PlanFilter());
		if(files == null || files.length <= 0){
			return new ArrayList<String>(0);
		}
		List<String> result = new ArrayList<String>(files.length);
		for(File file:files){
			// Example: "Backup_abc.xml" gives "abc", by cutting the prefix length from the front
			// and the suffix length from the end.
			String planGlobalGuid = file.getName().substring(CONFIG_PREFIX.length(), file.getName().length() - CONFIG_SUFFIX.length());
			result.add(planGlobalGuid);
		}
		logger.debug("There are " + result.size() + " plan global guids.");
		return result;
	}
	
	/**
	 * Decides from the policy status reported by checkPolicyStatusFromEdgeCM. -1, 0, 1 and unknown
	 * values return true. Status 2 cleans the node's policy, logs the unassignment and returns
	 * false.
	 */
	public boolean isContinueJob(String nodeUUID,
			String policyUuid, String policyGlobalUuid, String taskUuid) {
		int status = checkPolicyStatusFromEdgeCM(nodeUUID,
				policyUuid, policyGlobalUuid, taskUuid);
		switch (status) {
		case -1: // error;
		case 0: // ok
			break;
		case 1: // deploying status
		{
			this.getNativeFacade().addVMLogActivity(
					1L,
					1075445765L,
					new String[] {
							WebServiceMessages
									.getResource("autoRedeployPolicy"), "", "",
							"", "" }, nodeUUID);
			// Waits for deployment to finish. When the wait returns 1, a skip message is logged,
			// but the job still continues.
			int r = waitForPolicyDeploying(nodeUUID, policyUuid, policyGlobalUuid, taskUuid);
			logger.info("waitForPolicyDeploying return " + r);
			if(r == 1)
				this.getNativeFacade().addVMLogActivity(
						1L,
						1075445765L,
						new String[] {
								WebServiceMessages
										.getResource("autoRedeployPolicySkip"), "", "",
								"", "" }, nodeUUID);

		}
			break;
		case 2: { // delete
			logger.info(this.getClass().getSimpleName()
					+ " start to clean node " + nodeUUID
					+ " from policy " + policyGlobalUuid);
			cleanPolicy(nodeUUID, policyUuid, policyGlobalUuid);
			this.getNativeFacade().addVMLogActivity(
					1L,
					1075445765L,
					new String[] {
							WebServiceMessages
									.getResource("autoUnassignPolicy"), "", "",
							"", "" }, nodeUUID);
			return false;
		}
		}
		return true;
	}
	
	/**
	 * Returns the last path element without one trailing separator. If that element ends in "]",
	 * the bracketed part is cut off: "D:\bk\node1[42]" gives "node1". Returns null for null or
	 * empty input, for a path with no separator, and for a bracket form whose "[" is missing or
	 * first.
	 */
	protected String getLastFolderName(String sourcePath)
    {
        if (sourcePath == null || sourcePath.isEmpty())
        {
            return null;
        }

        // remove one trailing separator
        if (sourcePath.endsWith("\\") || sourcePath.endsWith("/"))
        {
            sourcePath = sourcePath.substring(0, sourcePath.length() - 1);
        }

        int indexBSlash = sourcePath.lastIndexOf("\\");

        // Uses whichever separator comes last: in "a/b\c" the backslash at index 3 beats the slash
        // at index 1, so the result is "c".
        int indexSlash = ((indexBSlash >= 0 && sourcePath.lastIndexOf("/") <= indexBSlash) ? indexBSlash
                : sourcePath.lastIndexOf("/"));

        if (indexSlash >= 0)
        {
            String retPath = sourcePath.substring(indexSlash + 1);
            if (!retPath.endsWith("]"))
            {
                return retPath;
            }
            else
            {
                // indx must be greater than 0, so "[42]" alone gives null rather than an empty
                // name.
                int indx = retPath.lastIndexOf("[");
                if (indx > 0)
                    return retPath.substring(0, indx);
            }
        }

        return null;
    }
	/**
	 * Both paths are normalized and compared ignoring case, so "D:\x\" and "d:\X" count as the
	 * same and raise CopyJob_SameSourceDestPath. Otherwise the normalized destination is returned.
	 */
	protected String checkSameSourceDestPath(CopyJob job) throws ServiceException
    {
        String destinationPath = this.getNormalizedPath(job.getDestinationPath());
        String sourcePath = this.getNormalizedPath(job.getSessionPath());
        if (destinationPath.equalsIgnoreCase(sourcePath))
        {
            throw new ServiceException(FlashServiceErrorCode.CopyJob_SameSourceDestPath);
        }
        
        return destinationPath;
    }
    /**
     * null becomes "", and only one trailing separator is removed, so a path ending in two
     * separators keeps one.
     */
    protected String getNormalizedPath(String destinationPath)
    {
        String path = (destinationPath == null) ? "" : destinationPath;

        if (path.endsWith("\\") || path.endsWith("/"))
        {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }
	
	/**
	 * Called by isContinueJob when the status reports the policy was deleted, just before the job
	 * is refused.
	 */
	protected abstract void cleanPolicy(String nodeUUID,
			String policyUuid, String policyGlobalUuid);

	/**
	 * Returns localized text for the status. Values other than missedJob and skippedJob get the
	 * missed-job text.
	 */
	public String getRetryJob(int jobStatus)
	{
		String jobName = WebServiceMessages.getResource("retryPolicyMissedJob");
		switch(jobStatus)
		{
			case missedJob:
				jobName = WebServiceMessages.getResource("retryPolicyMissedJob");
				break;
			case skippedJob:
				jobName = WebServiceMessages.getResource("retryPolicySkipJob");
				break;
		}
		return jobName;
	}
	/**
	 * Returns the resource key rather than text. makeupBackup uses it as the first part of the job
	 * name, so unknown statuses share the missed-job prefix.
	 */
	public String getRetryJobStatus(int jobStatus)
	{
		switch(jobStatus)
		{
			case missedJob:
				return "retryPolicyMissedJob";
			case skippedJob:
				return "retryPolicySkipJob";
		}
		return "retryPolicyMissedJob";
	}
	/**
	 * True only for a non-null job detail whose period flag, read by ExtendServiceUtil, is
	 * non-zero.
	 */
	public boolean isPeriod(JobDetail jobDetail)
	{
		if(jobDetail == null)
			return false;
		if(ExtendServiceUtil.getPeriodFlag(jobDetail)!= 0)
			return true;
		return false;
	}
	
	/**
	 * The message fills the first of five message slots and the rest stay empty. The entry is tied
	 * to the job id and node.
	 */
	public void addLogActivity(long level, long jobID, long resourceID, String message, String nodeUUID) {
    	this.getNativeFacade().addVMLogActivityWithJobID(level, jobID, resourceID, new String[] {message, "", "", "", ""}, nodeUUID);
    }
	/**
	 * Schedules a one-shot retry of a failed backup. It stops early for a paused plan, a disabled
	 * policy, a retry too close to the next scheduled event, or too many retries, and each of
	 * those except the paused plan writes an activity entry. Every exception is logged and none is
	 * thrown.
	 */
	public void retryFailedBackup(final int backupType, final int periodRetentionFlag,
			final int retryTimes, final long jobID, final String planGlobalGuid, final String nodeUUID){
		logger.info("retryFailedBackup(" +backupType + "," 
				+ periodRetentionFlag + "," + retryTimes + "," + jobID 
				+ "," + planGlobalGuid + "," + nodeUUID+")");
		JobDetail jobDetail = null;
		try{
			if(this.isPlanDisabled(planGlobalGuid, nodeUUID)) {
				logger.info("Do not execute "
						+ "the Makeup job for the node [planGlobalGuid=" + planGlobalGuid + ", nodeUUID=" + nodeUUID + "], since the plan is paused.");
				return;
			}
			RetryPolicy retryPolicy = this.getRetryPolicy(CommonService.RETRY_BACKUP);
			if (!retryPolicy.isEnabled()
					|| !retryPolicy.isFailedEnabled()) {
				logger.debug("retryFailedBackup() - end with disabled retry policy for failed backup");
				addLogActivity(1L,
							jobID , 
							8451L, 
							WebServiceMessages.getResource("retryPolicyForFailedDisabled"),
							nodeUUID);
				return;
			}
			// For a delayed retry, the start time is now plus timeToWait minutes. An immediate
			// retry replaces it with now plus one minute further down.
			Calendar startCalendar = Calendar.getInstance();
			startCalendar.add(Calendar.MINUTE, retryPolicy.getTimeToWait());
			Date startDate = startCalendar.getTime();
			
			if (!retryPolicy.isImmediately()) {
				Calendar cal = AdvanceScheduleUtils.getServerCalendar();
				// Near-event check: if now + timeToWait + nearToNextEvent is after the next event,
				// the retry is skipped. Example: wait 10, near 15, next event in 20 minutes gives
				// 25 > 20, so it is skipped.
				cal.add(Calendar.MINUTE, retryPolicy.getTimeToWait());
				
				try {
					NextScheduleEvent nextScheduleEvent = this.getNewNextEvent(planGlobalGuid);
					if(nextScheduleEvent!=null)
					{
						Date nextDate = nextScheduleEvent.getDate();
						Calendar serverCalendar = AdvanceScheduleUtils.getServerCalendar();
					
						serverCalendar.setTimeInMillis(nextDate.getTime());
						cal.add(Calendar.MINUTE, retryPolicy.getNearToNextEvent());
										
						if (cal.after(serverCalendar)) {
							logger.debug("retryFailedBackup() - end with too near to next event");
							String time = BackupConverterUtil.dateToString(nextDate);
							addLogActivity(1L,
										jobID , 
										8451L, 
										WebServiceMessages.getResource("retryPolicyForFailedSkippedNext", time),
										nodeUUID);
							return;
						}
					}
				}
				catch (ServiceException e) {
					logger.error("retryFailedBackup - end " + e.getMessage(), e);
				}
			}
			
			// The count may equal maxTimes: with maxTimes 3, retry 3 is still scheduled and retry
			// 4 stops.
			if (retryTimes > retryPolicy.getMaxTimes()) {
				logger.debug("retryFailedBackup() - end with too much times");
				addLogActivity(1L,
							jobID , 
							8451L, 
							WebServiceMessages.getResource("retryPolicyForFailedExceedMaxTimes", jobID + "", retryPolicy.getMaxTimes()+""),
							nodeUUID);
				return;
			}
			// Job id and retry count in the name give each attempt its own key, so deleteJob below
			// only replaces the same attempt.
			String name = this.getJobName(backupType) + "_" + nodeUUID + "_" + jobID + "_" + retryTimes + "_RETRY";//sample: FullBackupJob_ca3ea8b63b618a4288048e2718ec88_10_2_RETRY
			
			jobDetail = getJobDetail(name, this.getBackupJobGroupName(planGlobalGuid));

			jobDetail.getJobDataMap().put("backupType", backupType);
			jobDetail.getJobDataMap().put("jobName", WebServiceMessages.getResource("retryPolicyJobName"));
			jobDetail.getJobDataMap().put("planGlobalGuid", planGlobalGuid);
			jobDetail.getJobDataMap().put("nodeUUID", nodeUUID);
			jobDetail.getJobDataMap().put("periodRetentionFlag", periodRetentionFlag);
			jobDetail.getJobDataMap().put(ORIGINAL_JOB_ID, jobID);
			jobDetail.getJobDataMap().put(RETRY_TIMES, retryTimes);
			
			SimpleTriggerImpl trig = new SimpleTriggerImpl();
			
			if (retryPolicy.isImmediately()) {
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.MINUTE, 1);
				startDate = cal.getTime();
			}
			
			trig.setStartTime(startDate);
			trig.setRepeatCount(0);
			trig.setRepeatInterval(0);
			trig.setName(jobDetail.getKey().getName() + "_Trigger");
	   
			deleteJob(jobDetail);
			getBackupSchedule().scheduleJob(jobDetail, trig);
			String date = BackupConverterUtil.dateToString(startDate);
			String msg = WebServiceMessages.getResource("retryPolicyForFailedScheduled", date, jobID+"");
			
			addLogActivity(1L,
					   jobID, 
					   8451L, 
					   msg,
					   nodeUUID);
			logger.info("activity log msg:" + msg);
		}catch(SchedulerException se){
			logger.error("retryFailedBackup - SchedulerException ", se);
			logger.error("Scheduler exception, delete the job");
			try{
				deleteJob(jobDetail);
			}catch(Throwable t){
				logger.debug("Ignore", t);
			}
		}catch(Throwable e){
			logger.error("retryFailedBackup - Exception ", e);
		}
	}
	/**
	 * Schedules a one-shot makeup for a missed or skipped backup, one minute from now. It stops
	 * for a paused plan or when the policy disables missed retry. Every exception is logged and
	 * none is thrown.
	 */
	public void makeupBackup(final int backupType, final int periodRetentionFlag,
			final int jobStatus, final long jobID, final String planGlobalGuid, final String nodeUUID) {
		logger.info("makeupBackup(" +backupType + "," 
				+ periodRetentionFlag + "," + jobStatus + "," + jobID 
				+ "," + planGlobalGuid + "," + nodeUUID+")");
		
		JobDetail jobDetail = null;
		try{
			if(this.isPlanDisabled(planGlobalGuid, nodeUUID)) {
				logger.info("Do not execute "
						+ "the Makeup job for the node [planGlobalGuid=" + planGlobalGuid + ", nodeUUID=" + nodeUUID + "], since the plan is paused.");
				return;
			}
			RetryPolicy policy = this.getRetryPolicy(CommonService.RETRY_BACKUP);
			if (policy != null && (!policy.isEnabled() || !policy.isMissedEnabled())) {
				addLogActivity(1L,
						jobID, 
						8451L, 
						WebServiceMessages.getResource("retryPolicyForMissedDisabled"),
						nodeUUID);
				logger.info("makeupBackup() - end with disabled retry policy for "+this.getRetryJobStatus(jobStatus));
				return;
			}
			// Only non-period jobs (flag 0 or less) are checked against the next event. Here only
			// nearToNextEvent is added to now, and a too-close makeup returns without an activity
			// entry.
			if(periodRetentionFlag <= 0)
			{
				try {
					NextScheduleEvent nextScheduleEvent = this.getNewNextEvent(planGlobalGuid);
					if(nextScheduleEvent!=null){
						Date nextDate = nextScheduleEvent.getDate();
						Calendar serverCalendar = new FlashServiceImpl().getServerCalendar();
							
						serverCalendar.setTimeInMillis(nextDate.getTime());
					
						Calendar cal = new FlashServiceImpl().getServerCalendar();
						cal.add(Calendar.MINUTE, policy.getNearToNextEvent());
											
						if (cal.after(serverCalendar)) {
							logger.info("makeupBackup() - end with too near to next event");
							return;
						}
					}
				}catch(ServiceException se){
					logger.error("makeupMissedBackup() - end",se);
				}
			}
			// Example: missed status, job 10, full backup, node "n1", flag 0 give
			// "retryPolicyMissedJob_10_FullBackupJob_n1_0".
			String name = this.getRetryJobStatus(jobStatus) + "_" + jobID + "_" + this.getJobName(backupType) + "_" + nodeUUID + "_" + periodRetentionFlag;
			jobDetail = getJobDetail(name, this.getBackupJobGroupName(planGlobalGuid));

			jobDetail.getJobDataMap().put("backupType", backupType);
			jobDetail.getJobDataMap().put("jobName", WebServiceMessages.getResource("retryPolicyJobName"));
			jobDetail.getJobDataMap().put("planGlobalGuid", planGlobalGuid);
			jobDetail.getJobDataMap().put("nodeUUID", nodeUUID);
			jobDetail.getJobDataMap().put("periodRetentionFlag", periodRetentionFlag);
			
			SimpleTriggerImpl trig = new SimpleTriggerImpl();
			
			// Unlike retries, makeups always start one minute from now, whatever timeToWait says.
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.MINUTE, 1);
			
			Date startDate = cal.getTime();
			trig.setStartTime(startDate);
			trig.setRepeatCount(0);
			trig.setRepeatInterval(0);
			trig.setName(jobDetail.getKey().getName() + "_Trigger");
	   
			// As in the retry and manual paths, an earlier job with this name is deleted first, so
			// the same missed job reported again keeps one makeup.
			deleteJob(jobDetail);
			getBackupSchedule().scheduleJob(jobDetail, trig);
			logger.info("makeup for Missed Backup job is scheduled, jobID: " + jobID + ", nodeUUID:" + nodeUUID + ", periodRetentionFlag:" + periodRetentionFlag);
			
			this.addLogActivity(1L, jobID, 
					8451L, 
					WebServiceMessages.getResource("retryPolicyForMissedScheduled", 
							this.getRetryJob(jobStatus),
							BackupConverterUtil.backupIndicatorToName(this.getJobName(backupType))),
					nodeUUID
				);
		}catch(SchedulerException se){
			logger.error("makeupBackup - SchedulerException ", se);
			logger.error("Scheduler exception, delete the job");
			try{
				deleteJob(jobDetail);
			}catch(Throwable t){
				logger.debug("Ignore", t);
			}
		}catch(Throwable e){
			logger.error("makeupBackup - Exception ", e);
		}
	}
	/**
	 * Returns at once. On one named thread, schedules are resumed first and missed backups handled
	 * only after resumeAllPlanSchedule returns.
	 */
	public void resumeAsync() {
		Thread thread = new Thread(){
			@Override
			public void run() {
				resumeAllPlanSchedule();
				dealWithMissedBackup();
			}
		};
		thread.setName("Restart-Resume-Thread for "+this.getClass().getSimpleName());
		thread.start();
	}
}
