package com.ca.arcflash.webservice;

import java.io.File;

import org.apache.log4j.Logger;

import com.ca.arcflash.common.CommonUtil;
import com.ca.arcflash.instantvm.SARJobScript.AssuredRecoveryTestInfo;
import com.ca.arcflash.webservice.data.node.ArcNodeInfo;
import com.ca.arcflash.webservice.data.node.ArcNodeStatus;
import com.ca.arcflash.webservice.data.node.ArcNodeType;
import com.ca.arcflash.webservice.scheduler.ArSchedulerManager;
import com.ca.arcflash.webservice.scheduler.BaseBackupJob;
import com.ca.arcflash.webservice.service.AssuredRecoveryService;
import com.ca.arcflash.webservice.service.BackupService;
import com.ca.arcflash.webservice.service.BaseService;
import com.ca.arcflash.webservice.service.CommonService;
import com.ca.arcflash.webservice.service.HAService;
import com.ca.arcflash.webservice.service.NodeStatusService;
import com.ca.arcflash.webservice.service.ServiceContext;
import com.ca.arcflash.webservice.service.VSphereService;
import com.ca.arcflash.webservice.service.extend.CIFSBackupService;
import com.ca.arcflash.webservice.service.extend.Office365BackupService;

/**
 * Starts the agent's web service: points the service at its data folder, sets the services that
 * run by themselves going, and runs until stopped.
 * <p>
 * The data folder is the first argument or the system property arcflash.data.
 */
public class FlashServiceStarter {
	private static final Logger logger = Logger.getLogger(FlashServiceStarter.class);

	public static void main(String[] args) throws Exception {
		// The argument wins over the property.
		String dataFolder = args.length > 0 ? args[0] : System.getProperty("arcflash.data");
		if (dataFolder == null) {
			System.err.println("Usage: FlashServiceStarter <data folder> (or -Darcflash.data=<data folder>)");
			// Exits before anything is started.
			System.exit(1);
		}
		start(dataFolder);
		logger.info("Flash web service is up, data folder " + new File(dataFolder).getAbsolutePath());
		// Joining its own thread never returns, so the main thread waits until the process is
		// stopped while the services run.
		Thread.currentThread().join();
	}

	/**
	 * Points the path holders at the data folder and starts the services.
	 */
	public static void start(String dataFolder) throws Exception {
		// An absolute path, so the path holders do not depend on the working folder.
		String path = new File(dataFolder).getAbsolutePath();
		new File(path).mkdirs();
		ServiceContext.getInstance().setInstallPath(path);
		// With the trailing separator, callers append file names directly.
		CommonUtil.D2DHAInstallPath = path + File.separator;
		CommonUtil.D2DInstallPath = CommonUtil.D2DHAInstallPath;
		BaseService.getScheduler();
		NodeStatusService.getInstance().setRecordPath(ServiceContext.getInstance().getNodeInnerStatusRecordFilePath());
		// The saved node status is loaded before the pause checks below read it.
		NodeStatusService.getInstance().loadNodeStatusFromFile();
		ArcNodeInfo agent = new ArcNodeInfo();
		agent.setNodeuuid(CommonService.getInstance().getNodeUUID());
		agent.setType(ArcNodeType.AGENT);
		// A paused agent gets no backup schedule at start.
		if (NodeStatusService.getInstance().getNodeStatus(agent) != ArcNodeStatus.PAUSED) {
			BackupService.getInstance().configSchedule();
		}
		BaseBackupJob.addFinishedBackupObserver(HAService.getInstance().replicationAfterBackup);
		for (String uuid : VSphereService.getInstance().getAllConfiguredUUIDs()) {
			ArcNodeInfo vm = new ArcNodeInfo();
			vm.setNodeuuid(uuid);
			vm.setType(ArcNodeType.VM);
			// As with the agent, a paused VM gets no schedule.
			if (NodeStatusService.getInstance().getNodeStatus(vm) != ArcNodeStatus.PAUSED) {
				VSphereService.getInstance().configSchedule(uuid);
			}
		}
		CIFSBackupService.getInstance().resumeAsync();
		Office365BackupService.getInstance().resumeAsync();
		AssuredRecoveryService.getInstance().startMonitorARStatus();
		BaseBackupJob.addFinishedBackupObserver(AssuredRecoveryService.getInstance());
		scheduleSavedARTasks();
	}

	/**
	 * Schedules each task with an advanced schedule in the saved node task files, as deploy does:
	 * for a recovery point server session with its data store.
	 */
	private static void scheduleSavedARTasks() {
		// Task file names are this prefix, the node UUID, then the extension.
		String prefix = AssuredRecoveryService.SCHEDULER_AR_CONFIG_PATH + "{";
		// the folder that holds the files (the data folder where "\\" is no separator)
		File[] files = new File(prefix).getParentFile().listFiles();
		// listFiles gives null when the folder is missing or unreadable, which is treated as no
		// files.
		for (File file : files == null ? new File[0] : files) {
			String name = file.getPath();
			if (!name.startsWith(prefix) || !name.endsWith(AssuredRecoveryService.SCHEDULER_JOB_FILENAME_EXTENSION)) {
				continue;
			}
			// The node UUID is what lies between the prefix and the extension.
			String nodeUUID = name.substring(prefix.length(),
					name.length() - AssuredRecoveryService.SCHEDULER_JOB_FILENAME_EXTENSION.length());
			try {
				for (AssuredRecoveryTestInfo info : AssuredRecoveryService.getInstance().getARTaskScript(nodeUUID)
						.getArTestInfos()) {
					if (info.hasAdvancedScheduler()) {
						ArSchedulerManager.getInstance().addScheduler(info.getTaskUUID(), info.getAdvanceSchedule(),
								nodeUUID, info.getSessionInfo().isRPSSession() ? info.getSessionInfo().getRpsDatastoreUUID() : "");
					}
				}
			} catch (Exception e) {
				// A node whose tasks fail to load is logged and skipped. The other nodes are still
				// scheduled.
				logger.error("Fail to schedule the saved AR tasks of node " + nodeUUID, e);
			}
		}
	}
}
