/*
 * Supplies the CIFS-specific checks and trigger actions that the makeup processor base class uses
 * to run missed backups. It decides whether a makeup is still worth running by comparing the next
 * scheduled event with the retry policy's near-to-next window. It treats a period as already
 * covered when a restore point's advanced-schedule flag bits match, and refuses when a job of type
 * "91" is already running for the node. It maps backup types to trigger group names. doMakeup logs
 * an activity message, then fires the existing Quartz job either at once or, for other
 * destinations, on a pool thread after polling the RPS. The node-specific steps use the first node
 * in the single-node config's CIFS node list.
 */
package com.ca.arcflash.webservice.scheduler.extend;

import com.ca.arcflash.rps.webservice.data.host.RpsHost;
import com.ca.arcflash.service.jni.model.JRestorePoint;
import com.ca.arcflash.service.schedule.util.AdvanceScheduleUtils;
import com.ca.arcflash.webservice.data.ConnectionInfo;
import com.ca.arcflash.webservice.data.NextScheduleEvent;
import com.ca.arcflash.webservice.data.backup.BackupConfiguration;
import com.ca.arcflash.webservice.data.backup.RetryPolicy;
import com.ca.arcflash.webservice.data.backup.RpsPolicy4D2D;
import com.ca.arcflash.webservice.data.backup.extend.CIFSNode;
import com.ca.arcflash.webservice.data.restore.RecoveryPoint;
import com.ca.arcflash.webservice.scheduler.AbstractBackUpMakeUpProcessor;
import com.ca.arcflash.webservice.service.AbstractBackupService;
import com.ca.arcflash.webservice.service.CommonService;
import com.ca.arcflash.webservice.service.RestoreService;
import com.ca.arcflash.webservice.service.ServiceException;
import com.ca.arcflash.webservice.service.extend.CIFSBackupService;
import com.ca.arcflash.webservice.service.extend.ExtendServiceUtil;
import com.ca.arcflash.webservice.service.internal.BackupConverterUtil;
import com.ca.arcflash.webservice.service.internal.backup.AbstractBackupParameter;
import com.ca.arcflash.webservice.service.internal.backup.CIFSBackupParameter;
import com.ca.arcflash.webservice.util.TheadPoolManager;
import com.ca.arcflash.webservice.util.WebServiceMessages;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import org.apache.log4j.Logger;
import org.quartz.JobDataMap;
import org.quartz.JobKey;
import org.quartz.SchedulerException;
import org.quartz.impl.triggers.AbstractTrigger;

public class CIFSMakeupProcessor extends AbstractBackUpMakeUpProcessor {
	private static final Logger	logger = Logger.getLogger(CIFSMakeupProcessor.class);

	@Override
	protected boolean checkRetryPolicy4Next(AbstractBackupParameter backupParameter) {

		try {
			// The retry policy supplies the near-to-next window in minutes. A ServiceException
			// from this or from the next-event lookup is only logged and the method falls through
			// to true, so lookup failures never block the makeup.
			RetryPolicy rp = backupParameter.getService().getRetryPolicy(
					CommonService.RETRY_BACKUP);
			CIFSBackupParameter backupParam = (CIFSBackupParameter) backupParameter;

			NextScheduleEvent event = CIFSBackupService.getInstance()
					.getNextScheduleEvent(backupParam.getSingleNodeConfig());
			// With no next scheduled event, nothing can be too near, so the makeup is allowed.
			if (event == null)
				return true;

			Date nextEvent = event.getDate();

			Calendar nextCalendar = this.getUTCNow();
			nextCalendar.setTimeInMillis(nextEvent.getTime());

			Calendar nowCalendar = this.getUTCNow();
			// Example: with a 30-minute window, now 10:00 and the next event at 10:20, now plus 30
			// is 10:30, which is after 10:20, so the makeup is skipped with an activity-log entry
			// and false is returned; with the next event at 10:45 it proceeds.
			nowCalendar.add(Calendar.MINUTE, rp.getNearToNextEvent());
			if (nowCalendar.after(nextCalendar)) {
				logger.info("end with too near to next event");
				String nextTime = BackupConverterUtil.dateToString(nextEvent);
				backupParam
						.getService()
						.getNativeFacade()
						.addLogActivity(
								1L,
								8451L,
								WebServiceMessages.getResource(
										"retryPolicyForMissedSkippedNext",
										nextTime,
										WebServiceMessages
												.getResource("retryPolicyMissedJob")),
								"", "", "", "");
				return false;
			}

		} catch (ServiceException e) {

			logger.error("end", e);
		}

		return true;
	}

	@Override
	protected boolean isPeriodBackuped(
			AbstractBackupParameter backupParameter, Date[] backupRange,
			int advFlag) {

		logger.debug("StartDate:" + backupRange[0] + " endDate:"
				+ backupRange[1] + "advflag:" + advFlag);

		// Any Throwable from the credential lookup, the restore-point query or the scan (including
		// a null array) is caught and logged, so failures report the period as not backed up.
		try {
			AbstractBackupService.CONN_INFO conn_info;
			BackupConfiguration backupConfig = backupParameter
					.getBackupConfiguration();

			conn_info = backupParameter.getService().getCONN_INFO(
					backupConfig);

			// Restore points are read from the configured destination with the plan's credentials
			// for the given range; backupRange must hold at least two dates, start then end.
			JRestorePoint[] restorePoints = backupParameter.getService()
					.getNativeFacade()
					.getRestorePoints(backupConfig.getDestination(),
							conn_info.getDomain(), conn_info.getUserName(),
							conn_info.getPwd(), backupRange[0], backupRange[1], false);
			for (JRestorePoint point : restorePoints) {
				// A point counts when its advanced-schedule flag shares any bit with advFlag, e.g.
				// flag 0x6 and advFlag 0x2 give 0x2, which is greater than zero, so the period is
				// already backed up.
				if ((point.getDwBKAdvSchFlag() & advFlag) > 0) {
					return true;
				}
			}

		} catch(Throwable e){
			logger.error("isPeriodBackuped - end",
					e);
		}

		logger.debug("isPeriodBackuped:false - no such backups during period");
		return false;
	}

	@Override
	protected RecoveryPoint[] getRecoveryPoints(
			AbstractBackupParameter backupParameter, Date beginDate, Date endDate) {

		RecoveryPoint[] recoveryPoints = null;

		// The credentials are resolved outside the try block, so an exception from getCONN_INFO
		// reaches the caller; only the restore-service call is guarded.
		AbstractBackupService.CONN_INFO conn_info = backupParameter.getService()
				.getCONN_INFO(backupParameter.getBackupConfiguration());

		ConnectionInfo connectionInfo = new ConnectionInfo();
		connectionInfo.setDestination(backupParameter.getBackupConfiguration()
				.getDestination());
		connectionInfo.setDomain(conn_info.getDomain());
		connectionInfo.setUserName(conn_info.getUserName());
		connectionInfo.setPassword(conn_info.getPwd());

		try {
			recoveryPoints = RestoreService.getInstance().getRecoveryPoints(
					connectionInfo.getDestination(),
					connectionInfo.getDomain(), connectionInfo.getUserName(),
					connectionInfo.getPassword(), beginDate, endDate, false);
		} catch (ServiceException e) {

			logger.error(e.getErrorCode());
			logger.error(CommonService.getInstance().getServiceError(
					e.getErrorCode(), e.getMultipleArguments()));

		} catch (Throwable e) {

			logger.error("getRecoveryPoints failed",
					e);
		}

		// Null when the restore service throws; otherwise whatever the service returned.
		return recoveryPoints;
	}

	@Override
	protected boolean checkJobRunning(AbstractBackupParameter backupParameter) {
		CIFSBackupParameter backupParam = (CIFSBackupParameter) backupParameter;
		// Only the first CIFS node is checked; an empty node list makes get(0) throw.
		CIFSNode node = backupParam.getSingleNodeConfig().getCIFSNodeList().get(0);
		// When a job with type string "91" is running for that node, the skip is written to the
		// activity log and true is returned so the makeup is not started.
		if (ExtendServiceUtil.isJobRunning(node.getNodeUUID(), String.valueOf(91L))) {
			logger.debug("dealWithMissedBackup() - end with running job");
			backupParameter
					.getService()
					.getNativeFacade()
					.addLogActivity(
							1L,
							8451L,
							WebServiceMessages.getResource(
									"retryPolicyForMissedSkippedRunning",
									WebServiceMessages
											.getResource("retryPolicyMissedJob")),
							"", "", "", "");
			return true;
		}

		return false;
	}

	@Override
	protected String getTriggerGroupName(
			AbstractBackupParameter backupParameter, int backupType) {


		// Type 0 maps to the full-backup group, 1 to incremental and 2 to resync, each derived
		// from the plan GUID; any other type yields an empty string.
		switch (backupType) {
		case 0:
			return backupParameter.getService().getFullBackupTriggerGroupName(
					backupParameter.getBackupConfiguration().getPlanGUID());
		case 1:
			return backupParameter.getService().getIncBackupTriggerGroupName(
					backupParameter.getBackupConfiguration().getPlanGUID());
		case 2:
			return backupParameter.getService().getResyncBackupTriggerGroupName(backupParameter.getBackupConfiguration().getPlanGUID());
		default:
			break;

		}

		return "";
	}

	@Override
	protected String getBackupJobGroupName(AbstractBackupParameter backupParameter, int backupType){

		// The job group depends only on the plan GUID, so backupType has no effect.
		return backupParameter.getService().getBackupJobGroupName(backupParameter.getBackupConfiguration().getPlanGUID());
	}

	@Override
	public void doMakeup(AbstractBackupParameter backupParameter,
			StringBuilder backupTypeName, AbstractTrigger makeupTrigger, int periodFlag)
			throws SchedulerException {

		CIFSBackupParameter backupParam = (CIFSBackupParameter) backupParameter;
		// The first node's UUID is passed to the triggered job in its data map.
		CIFSNode node = backupParam.getSingleNodeConfig().getCIFSNodeList().get(0);
		JobDataMap map = new JobDataMap();
		map.put("jobName", WebServiceMessages.getResource("retryPolicyJobName"));
		map.put("nodeUUID", node.getNodeUUID());
		logger.info("Do Makeup job for CIFS node: "
				+ node.getNodeUUID());

		final String fullJobName = makeupTrigger.getFullJobName();

		// The full job name is split at its first dot into group and name, e.g. "grp.job.a" gives
		// group "grp" and name "job.a"; a name without a dot makes substring(0, -1) throw before
		// anything is logged or triggered.
		int endIndex = fullJobName.indexOf('.');
		final String jobGroupName = fullJobName.substring(0, endIndex);
		final String jobName = fullJobName.substring(endIndex + 1);
			//judge if it is makeup backup against period schedule
			String makeJobKindDescription = BackupConverterUtil.backupIndicatorToName(backupTypeName.toString());
			String jobKind = WebServiceMessages.getResource("retryPolicyMissedJob");
			// The default message names the regular schedule. It is replaced below only for period
			// flags whose identity matches one of the four period keys, ignoring case.
			String actmsg = WebServiceMessages.getResource("retryPolicyForMissedScheduleTypeScheduled",
					jobKind
					,WebServiceMessages.getResource("regular")
					,makeJobKindDescription);

			String[] checklist = {"daily","weekly","monthly","annually"};
			if(AdvanceScheduleUtils.isPeriod(periodFlag)){
				String identity = AdvanceScheduleUtils.getIdentity(periodFlag);
				for(String key:checklist){
					if(key.equalsIgnoreCase(identity)){
						logger.info("is "+ identity + "  makeup");
						// The matching lowercase key doubles as the resource name for the period's
						// label.
						actmsg = WebServiceMessages.getResource("retryPolicyForMissedScheduleTypeScheduled",
								jobKind
								,WebServiceMessages.getResource(key)
								,makeJobKindDescription);
						break;
					}

				}
			}
			logger.info("make up message:" + actmsg);
			// The activity entry is written before triggering, so it is logged even if triggering
			// later fails.
			backupParam
					.getService()
					.getNativeFacade()
					.addLogActivity(1L,
							8451L,
							actmsg, "", "", "",
							"");

		try {

			// For this destination type the existing job is fired synchronously. Otherwise the
			// trigger is deferred to a pool thread that first waits for the RPS, and doMakeup
			// returns without waiting.
			if(backupParam.getBackupConfiguration().isD2dOrRPSDestType()){

			backupParam.getService().getBackupSchedule().triggerJob(
					new JobKey(jobName, jobGroupName), map);
			}else{
			RpsHost rps = backupParam.getBackupConfiguration().getBackupRpsDestSetting().getRpsHost();
			rps.getRhostname();

			Callable<Boolean> task =  new Callable<Boolean>() {

				private void wait4RPS()throws Exception{
					int cnt = 0;
					// Polls checkRPS4Backup up to 21 times, sleeping 3 seconds after each failed
					// or null attempt, about 63 seconds in all. It returns normally either on the
					// first non-null policy or when attempts run out, so the job is triggered in
					// both cases.
					do{
						try {
							RpsPolicy4D2D ret = backupParam.getService().checkRPS4Backup(backupParam.getBackupConfiguration());
							if(ret!=null){
								return;

							}
						} catch (Exception e) {
							logger.error("error", e);
						}
						Thread.sleep(3000L);
					}while(cnt++<20);

				}

				@Override
				public Boolean call() throws Exception {
					// No one reads the returned future, so a failure is logged here.
					try {
						wait4RPS();
						backupParam.getService().getBackupSchedule().triggerJob(
								new JobKey(jobName, jobGroupName), map);
					} catch (Exception e) {
						logger.error("Schedule Makeup failed", e);
						// An InterruptedException from the polling sleep also arrives here, in
						// which case the job is not triggered.
						throw e;
					}
					return true;
				}

			};

			// The task runs on the shared pool named "utilTheadPool"; the outer catch only sees
			// submission errors, not failures inside the task.
			ExecutorService es = TheadPoolManager.getThreadPool("utilTheadPool");
			es.submit(task);
			}

		} catch (Exception e) {
			logger.error("Schedule Makeup failed", e);
		}

		// Logged whether the job was fired, deferred to the pool, or failed in the try block
		// above.
		logger.info(String.format("trigger a missed backup job, triggerName[%s] backupType[%s]", fullJobName, backupTypeName));

	}

}
