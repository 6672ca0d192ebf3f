package com.ca.arcflash.webservice.service;

import com.ca.arcflash.webservice.data.NextScheduleEvent;
import com.ca.arcflash.webservice.data.backup.BackupConfiguration;
import com.ca.arcflash.webservice.data.backup.RetryPolicy;
import com.ca.arcflash.webservice.data.backup.RpsPolicy4D2D;
import com.ca.arcflash.webservice.edge.d2dreg.ApplicationType;
import com.ca.arcflash.webservice.edge.d2dreg.D2DEdgeRegistration;
import com.ca.arcflash.webservice.edge.d2dreg.EdgeRegInfo;
import com.ca.arcflash.webservice.service.internal.ProtectionInformationConverter;
import com.ca.arcflash.webservice.toedge.IEdgeCM4D2D;
import com.ca.arcflash.webservice.toedge.WebServiceFactory;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.apache.log4j.Logger;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.quartz.impl.matchers.GroupMatcher;

/**
 * What the backup services share.
 */
public abstract class AbstractBackupService extends BaseService {
	/**
	 * The account that connects to a backup destination.
	 */
	public static class CONN_INFO {
		/**
		 * getCONN_INFO sets each field to an empty string, never null.
		 */
		private String domain;
		private String userName;
		private String pwd;

		public String getDomain() {
			return domain;
		}
		public void setDomain(String domain) {
			this.domain = domain;
		}
		public String getUserName() {
			return userName;
		}
		public void setUserName(String userName) {
			this.userName = userName;
		}
		public String getPwd() {
			return pwd;
		}
		public void setPwd(String pwd) {
			this.pwd = pwd;
		}
	}

	private static final Logger logger = Logger.getLogger(AbstractBackupService.class);

	/**
	 * Seconds between two questions to the console while a plan is being deployed, and how many
	 * are asked at most.
	 */
	protected static int policyDeployingWaitSeconds = 5;
	protected static int policyDeployingWaitTimes = 12;

	protected Scheduler bkpScheduler;
	protected Scheduler otherScheduler;
	protected ProtectionInformationConverter protectionInformationConverter = new ProtectionInformationConverter();

	public abstract Scheduler getBackupSchedule();

	public abstract String getBackupJobGroupName(String planGlobalGuid);

	public abstract RetryPolicy getRetryPolicy(String jobTypeName);

	public abstract RpsPolicy4D2D checkRPS4Backup(BackupConfiguration configuration) throws ServiceException;

	/**
	 * The user name "domain\\user" split into its domain and user; no credentials for a blank
	 * user.
	 */
	public CONN_INFO getCONN_INFO(BackupConfiguration configuration) {
		CONN_INFO info = new CONN_INFO();
		info.setDomain("");
		info.setUserName("");
		info.setPwd("");
		// For a missing or blank user all three fields stay empty, the password included.
		if (configuration != null && configuration.getUserName() != null
				&& configuration.getUserName().trim().length() > 0) {
			String userName = configuration.getUserName().trim();
			// Only the first backslash splits: "corp\\bob" gives domain "corp" and user "bob",
			// "a\\b\\c" gives domain "a" and user "b\\c". A leading backslash (index 0) keeps the
			// whole name as the user, with no domain.
			int index = userName.indexOf("\\");
			if (index > 0) {
				info.setDomain(userName.substring(0, index));
				userName = userName.substring(index + 1);
			}
			info.setUserName(userName);
			// The password is not trimmed; a null one becomes empty.
			info.setPwd(configuration.getPassword() == null ? "" : configuration.getPassword());
		}
		return info;
	}

	public String getFullBackupTriggerGroupName(String planGlobalGuid) {
		return "FullBackupTriggerGroup_" + planGlobalGuid;
	}

	public String getIncBackupTriggerGroupName(String planGlobalGuid) {
		return "IncrementalBackupTriggerGroup_" + planGlobalGuid;
	}

	public String getResyncBackupTriggerGroupName(String planGlobalGuid) {
		return "ResyncBackupTriggerGroup_" + planGlobalGuid;
	}

	/**
	 * The triggers of the plan's full, incremental and resync backups.
	 */
	protected List<Trigger> getBackupTriggers(String planGlobalGuid) throws SchedulerException {
		List<Trigger> triggers = new ArrayList<Trigger>();
		// No scheduler gives an empty list, not an exception.
		if (getBackupSchedule() == null) {
			return triggers;
		}
		// Groups are read in the order full, incremental, resync; the tie rule of getNewNextEvent
		// depends on it.
		for (String group : new String[] { getFullBackupTriggerGroupName(planGlobalGuid),
				getIncBackupTriggerGroupName(planGlobalGuid), getResyncBackupTriggerGroupName(planGlobalGuid) }) {
			for (TriggerKey key : getBackupSchedule().getTriggerKeys(GroupMatcher.triggerGroupEquals(group))) {
				Trigger trigger = getBackupSchedule().getTrigger(key);
				// A trigger removed after its key was read comes back null and is skipped.
				if (trigger != null) {
					triggers.add(trigger);
				}
			}
		}
		return triggers;
	}

	/**
	 * The plan's next scheduled backup: the earliest next fire time of its triggers, with the
	 * backup type of the trigger's group (0 full, 1 incremental, 2 resync); null when none is
	 * scheduled.
	 */
	protected NextScheduleEvent getNewNextEvent(String planGlobalGuid) throws ServiceException {
		try {
			NextScheduleEvent event = null;
			for (Trigger trigger : getBackupTriggers(planGlobalGuid)) {
				Date next = trigger.getNextFireTime();
				// A trigger with no fire left is skipped, and only a strictly earlier time
				// replaces the event, so on a tie the first group wins: full, then incremental,
				// then resync.
				if (next == null || (event != null && !next.before(event.getDate()))) {
					continue;
				}
				event = new NextScheduleEvent();
				event.setDate(next);
				String group = trigger.getKey().getGroup();
				// Any group other than full or incremental counts as resync.
				event.setBackupType(group.equals(getFullBackupTriggerGroupName(planGlobalGuid)) ? 0
						: group.equals(getIncBackupTriggerGroupName(planGlobalGuid)) ? 1 : 2);
			}
			return event;
		} catch (SchedulerException e) {
			logger.error("Fail to read the triggers of plan " + planGlobalGuid, e);
			// The scheduler's cause goes only to the log; callers get the general internal error.
			throw generateInternalErrorAxisFault();
		}
	}

	/**
	 * The status the console gives the node's plan: 0 ok, 1 being deployed, 2 the node is no
	 * longer in the plan, -1 when the console cannot be asked (no registration, no connection).
	 */
	protected int checkPolicyStatusFromEdgeCM(String nodeUUID, String policyUuid, String policyGlobalUuid,
			String taskUuid) {
		EdgeRegInfo edgeRegInfo = new D2DEdgeRegistration().getEdgeRegInfo(ApplicationType.CentralManagement);
		// Without a console address no call is made at all.
		if (edgeRegInfo == null || edgeRegInfo.getEdgeWSDL() == null || edgeRegInfo.getEdgeWSDL().isEmpty()) {
			return -1;
		}
		try {
			IEdgeCM4D2D edgeService = (IEdgeCM4D2D) WebServiceFactory.getEdgeService(edgeRegInfo.getEdgeWSDL(),
					IEdgeCM4D2D.class);
			// The agent is validated with the console before it asks; a failure of either call
			// gives -1.
			edgeService.validateUserByUUID(edgeRegInfo.getEdgeUUID());
			// Both the agent's own node id and the asked node's id are sent.
			return edgeService.checkPolicyStatusWithPlanTaskUUID(CommonService.getInstance().getNodeUUID(), nodeUUID,
					policyUuid, policyGlobalUuid, taskUuid);
		} catch (Exception e) {
			logger.error("Fail to check the plan of node " + nodeUUID + " with the console: " + e.getMessage());
			return -1;
		}
	}

	/**
	 * Asks the console again while the plan is being deployed; 1 when it still is after the last
	 * question, else the last status.
	 */
	protected int waitForPolicyDeploying(String nodeUUID, String policyUuid, String policyGlobalUuid,
			String taskUuid) {
		// Starting at 1 makes the loop wait before its first question.
		int status = 1;
		// With the defaults that is at most 12 waits of 5 seconds, 60 seconds of sleep plus the
		// time of the calls. Stops at the first status other than 1, -1 included.
		for (int i = 0; i < policyDeployingWaitTimes && status == 1; i++) {
			try {
				Thread.sleep(policyDeployingWaitSeconds * 1000L);
			} catch (InterruptedException e) {
				// The interrupt flag is set again for the caller and the last status returned, 1
				// when no question was asked yet.
				Thread.currentThread().interrupt();
				break;
			}
			status = checkPolicyStatusFromEdgeCM(nodeUUID, policyUuid, policyGlobalUuid, taskUuid);
		}
		return status;
	}
}
