/*
 * Tests Office 365 plan backups, the copies of their recovery points, and backup failures. Two
 * static helpers, node and savePlan, are also used by the other extend tests. node gives each
 * account a unique UUID and a destination under the temporary folder, and savePlan writes an
 * hourly plan under the data folder's Configuration/Office365. The tests register in-process
 * console or recovery point server objects through factory classes and start the service on the
 * data folder. They then poll job monitors and destination folders for the outcome, or call the
 * job and the copy service directly.
 */
package com.ca.arcflash.webservice.scheduler.extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.JAXB;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ca.arcflash.rps.webservice.data.host.RpsHost;
import com.ca.arcflash.webservice.FlashServiceStarter;
import com.ca.arcflash.webservice.data.JobMonitor;
import com.ca.arcflash.webservice.data.backup.BackupRPSDestSetting;
import com.ca.arcflash.webservice.data.backup.BackupSchedule;
import com.ca.arcflash.webservice.data.backup.RpsPolicy4D2D;
import com.ca.arcflash.webservice.data.backup.extend.Office365BackupConfig;
import com.ca.arcflash.webservice.data.backup.extend.Office365Node;
import com.ca.arcflash.webservice.data.export.ScheduledExportConfiguration;
import com.ca.arcflash.webservice.data.restore.CopyJob;
import com.ca.arcflash.webservice.edge.d2dreg.EdgeRegInfo;
import com.ca.arcflash.webservice.jni.NativeFacadeImpl;
import com.ca.arcflash.webservice.service.JobMonitorService;
import com.ca.arcflash.webservice.service.ServiceException;
import com.ca.arcflash.webservice.service.extend.ExtendServiceUtil;
import com.ca.arcflash.webservice.service.extend.Office365BackupService;
import com.ca.arcflash.webservice.service.extend.Office365CopyService;
import com.ca.arcflash.webservice.service.rps.RPSServiceProxyManager;
import com.ca.arcflash.webservice.service.rps.RecoveryPointServer;
import com.ca.arcflash.webservice.toedge.EdgeConsole;
import com.ca.arcflash.webservice.toedge.WebServiceFactory;

public class Office365BackupJobTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * An Office 365 plan whose incremental backup first fires at the start time and repeats hourly.
	 */
	public static Office365BackupConfig savePlan(File data, String planGlobalGuid, long startTime,
			Office365Node... nodes) {
		Office365BackupConfig config = new Office365BackupConfig();
		config.setPlanGlobalGuid(planGlobalGuid);
		// The plan guid is derived from the global guid: "o365" gives "o365-plan".
		config.setPlanGuid(planGlobalGuid + "-plan");
		// The plan starts with destination type true; the recovery point server test sets it to
		// false and rewrites the file.
		config.setD2dOrRPSDestType(true);
		config.setBackupStartTime(startTime);
		BackupSchedule hourly = new BackupSchedule();
		hourly.setEnabled(true);
		hourly.setInterval(1);
		hourly.setIntervalUnit(BackupSchedule.HOUR);
		config.setIncrementalBackupSchedule(hourly);
		// The varargs array is copied into a new ArrayList that the plan holds.
		config.setOffice365NodeList(new ArrayList<Office365Node>(Arrays.asList(nodes)));
		File file = new File(data, "Configuration/Office365/Backup_" + planGlobalGuid + ".xml");
		// The Office365 folder is made first, so the marshal has a folder to write into.
		file.getParentFile().mkdirs();
		JAXB.marshal(config, file);
		return config;
	}

	public static Office365Node node(TemporaryFolder folder, String user, boolean protectAll) {
		Office365Node node = new Office365Node();
		// The nanoTime suffix gives each call its own UUID even for the same user name. Monitors
		// left by earlier tests then never match.
		node.setNodeUUID(user + "-" + System.nanoTime());
		node.setUserName(user);
		node.setProtectAll(protectAll);
		node.setDestination(new File(folder.getRoot(), user + "-dest").getPath());
		return node;
	}

	@Test
	public void resumedPlanBacksUpEachAccountAndRefreshesAnAutoProtectedOneFirst() throws Exception {
		File data = folder.newFolder("data");
		EdgeRegInfo reg = new EdgeRegInfo();
		reg.setEdgeUUID("AGENT-365");
		// The console is reached as console365:8015, and the same host and port are used to add
		// the console object to WebServiceFactory.
		reg.setEdgeWSDL("http://console365:8015/services/EdgeService?wsdl");
		new File(data, "Configuration").mkdirs();
		JAXB.marshal(reg, new File(data, "Configuration/EdgeRegistration_CentralManagement.xml"));
		EdgeConsole console = new EdgeConsole("AGENT-365");
		WebServiceFactory.addConsole("console365", 8015, console);
		Office365Node listed = node(folder, "alice@tenant.test", false);
		Office365Node auto = node(folder, "admin@tenant.test", true);
		// The first fire is 2 s ahead, so the scheduled backup runs shortly after the start below.
		savePlan(data, "o365", System.currentTimeMillis() + 2000, listed, auto);

		FlashServiceStarter.start(data.getPath());

		List<JobMonitor> last = new ArrayList<JobMonitor>();
		// Up to 100 rounds of 100 ms. The list is rebuilt each round in the order listed, auto, so
		// index 0 is the listed account and index 1 the auto-protected one.
		for (int i = 0; i < 100 && last.size() < 2; i++) {
			Thread.sleep(100);
			last.clear();
			for (Office365Node node : new Office365Node[] { listed, auto }) {
				JobMonitor monitor = JobMonitorService.getInstance().getLastJobMonitor(node.getNodeUUID(), "90");
				if (monitor != null) {
					last.add(monitor);
				}
			}
		}
		assertEquals(2, last.size());
		// These are the status and phase values this code expects for the listed account and the
		// auto-protected one.
		assertEquals(10L, last.get(0).getJobStatus());
		assertEquals(32L, last.get(1).getJobPhase());
		assertTrue(new File(listed.getDestination(), "S0000000001").isDirectory());
		assertTrue(new File(auto.getDestination(), "S0000000001").isDirectory());
		// Only the account with protectAll set is reported to the console as a mailbox update.
		assertEquals(Arrays.asList(auto.getNodeUUID()), console.getMailboxUpdates());
	}

	@Test
	public void theStartResumesTheCopyOfARecoveryPointNotCopiedYet() throws Exception {
		File data = folder.newFolder("data");
		Office365Node account = node(folder, "alice@tenant.test", false);
		RecoveryPointServer server = new RecoveryPointServer("rpsadmin", "rpspass", "7", "0");
		RpsPolicy4D2D policy = new RpsPolicy4D2D();
		policy.setPolicyUUID("resume-rps-plan");
		policy.setDataStoreName("resume-store");
		// The data store's shared path is the account's destination, so the backup's session
		// folder lands there.
		policy.setDataStoreSharedPath(account.getDestination());
		server.addPolicy(policy);
		RpsHost host = new RpsHost();
		host.setRhostname("rps-resume");
		host.setUsername("rpsadmin");
		host.setPassword("rpspass");
		host.setPort(8014);
		host.setHttpProtocol(true);
		// The server is registered under the same host name and port as the RpsHost the plan
		// points at.
		RPSServiceProxyManager.addServer(host.getRhostname(), 8014, server);
		BackupRPSDestSetting setting = new BackupRPSDestSetting();
		setting.setRpsHost(host);
		setting.setRPSPolicyUUID(policy.getPolicyUUID());
		setting.setRPSDataStore(policy.getDataStoreName());
		Office365BackupConfig plan = savePlan(data, "resume", System.currentTimeMillis() + 3600 * 1000L, account);
		// The plan switches to the recovery point server destination and is written again before
		// the service starts.
		plan.setD2dOrRPSDestType(false);
		plan.setBackupRpsDestSetting(setting);
		JAXB.marshal(plan, new File(data, "Configuration/Office365/Backup_resume.xml"));
		FlashServiceStarter.start(data.getPath());
		Office365BackupService.getInstance().backup(0, "manual backup", "resume", account.getNodeUUID());
		JobMonitor backup = null;
		// Waits up to 50 times 100 ms, about 5 s, for the backup monitor to reach phase 32.
		for (int i = 0; i < 50 && (backup == null || backup.getJobPhase() != 32L); i++) {
			Thread.sleep(100);
			backup = JobMonitorService.getInstance().getLastJobMonitor(account.getNodeUUID(), "90");
		}
		assertTrue(new File(account.getDestination(), "S0000000001").isDirectory());
		ScheduledExportConfiguration copy = new ScheduledExportConfiguration();
		copy.setEnableScheduledExport(true);
		copy.setDestination(folder.newFolder("copy").getPath());
		copy.setExportInterval(5);
		// The copy settings are saved only after the first recovery point exists, so that point
		// has not been copied yet.
		Office365CopyService.getInstance().saveCopyConfiguration(copy, plan);

		// The second start must find the recovery point that has no copy and resume the copy.
		FlashServiceStarter.start(data.getPath());
		// The copied session is placed under the copy destination, in the destination folder's
		// name followed by the session folder.
		File copied = new File(copy.getDestination(), "alice@tenant.test-dest/S0000000001/session.properties");
		for (int i = 0; i < 100 && !copied.exists(); i++) {
			Thread.sleep(100);
		}
		assertTrue(copied.isFile());
		// Exactly one copy job must reach the server, so the resumed copy ran once.
		assertEquals(1, server.getCopyJobs().size());
	}

	@Test
	public void backupThatThrowsEndsFailedAndLeavesNoJobRunning() throws Exception {
		File data = folder.newFolder("data");
		Office365Node account = node(folder, "bob@tenant.test", false);
		savePlan(data, "throws", System.currentTimeMillis() + 3600 * 1000L, account);
		FlashServiceStarter.start(data.getPath());
		// The job is set up by hand with the plan, the node, that node's config and its shared
		// memory id, and then run directly.
		Office365BackupJob job = new Office365BackupJob();
		job.setPlanGlobalGuid("throws");
		job.setNodeUUID(account.getNodeUUID());
		job.setSingleNodeConfig(Office365BackupService.getInstance().getOffice365BackupConfig("throws", account.getNodeUUID()));
		job.initShrmemid();
		// The native backup throws until it is reset in finally, even if doJob throws, so later
		// tests get normal backups.
		NativeFacadeImpl.setBackupThrows(true);
		try {
			job.doJob();
		} finally {
			NativeFacadeImpl.setBackupThrows(false);
		}
		// A backup that throws must leave status 3 on the job, and no job of type "90" may stay
		// marked running for the node.
		assertEquals(3L, job.getJobStatus());
		assertFalse(ExtendServiceUtil.isJobRunning(account.getNodeUUID(), "90"));
	}

	@Test(expected = ServiceException.class)
	public void adhocCopyOfANodeInNoPlanFails() throws Exception {
		FlashServiceStarter.start(folder.newFolder("data").getPath());
		CopyJob job = new CopyJob();
		job.setPlanGlobalUUID("removed");
		job.setDestinationPath(folder.newFolder("copy").getPath());
		Office365CopyService.getInstance().submitAdhocCrpJob(job);
	}
}
