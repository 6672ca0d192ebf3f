/*
 * Exercises CIFSCopyService, which copies a plan node's recovery points to a share folder or a
 * cloud bucket, using a temporary data folder, a RecoveryPointServer registered through
 * RPSServiceProxyManager, and InMemoryCloud. Most tests follow the same steps: save a plan with
 * saveRpsPlan, start the service, get a backup session into the node's destination, and save copy
 * settings built by shareCopy. They then wait with waitFor until the copy appears in the node's
 * subfolder of the copy root. Copy jobs are looked up under job type 2 and backups under 91. Each
 * test shares the CIFSBackupService schedulers, which start() clears first.
 */
package com.ca.arcflash.webservice.service.extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

import javax.xml.bind.JAXB;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.quartz.JobDataMap;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.matchers.GroupMatcher;

import com.arcserve.cloud.InMemoryCloud;
import com.ca.arcflash.rps.webservice.data.host.RpsHost;
import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.FlashServiceStarter;
import com.ca.arcflash.webservice.data.AdvanceSchedule;
import com.ca.arcflash.webservice.data.DailyScheduleDetailItem;
import com.ca.arcflash.webservice.data.DayTime;
import com.ca.arcflash.webservice.data.JobMonitor;
import com.ca.arcflash.webservice.data.ScheduleDetailItem;
import com.ca.arcflash.webservice.data.archive.ArchiveCloudDestInfo;
import com.ca.arcflash.webservice.data.backup.BackupRPSDestSetting;
import com.ca.arcflash.webservice.data.backup.RpsPolicy4D2D;
import com.ca.arcflash.webservice.data.backup.extend.CIFSBackupConfig;
import com.ca.arcflash.webservice.data.backup.extend.CIFSNode;
import com.ca.arcflash.webservice.data.export.ScheduledExportConfiguration;
import com.ca.arcflash.webservice.data.export.extend.CIFSCopyNode;
import com.ca.arcflash.webservice.data.export.extend.CIFSScheduledExportConfiguration;
import com.ca.arcflash.webservice.data.restore.CopyJob;
import com.ca.arcflash.webservice.scheduler.extend.CIFSBackupJobTest;
import com.ca.arcflash.webservice.jni.NativeFacadeImpl;
import com.ca.arcflash.webservice.service.JobMonitorService;
import com.ca.arcflash.webservice.service.ServiceException;
import com.ca.arcflash.webservice.service.rps.RPSServiceProxyManager;
import com.ca.arcflash.webservice.service.rps.RecoveryPointServer;
import com.ca.arcflash.webservice.util.CloudConfigXMLParser;

public class CIFSCopyServiceTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File data;
	private CIFSCopyService service = CIFSCopyService.getInstance();

	@Before
	public void start() throws Exception {
		// Deletes every job and trigger an earlier test left in the backup scheduler, so trigger
		// lookups by plan name find only this test's plan.
		CIFSBackupService.getInstance().getBackupSchedule().clear();
		data = folder.newFolder("data");
	}

	/**
	 * Builds enabled share copy settings that keep three recovery points. Interval 1 copies after
	 * each backup (see EarlierRun), and 2 copies after every second backup, as the every-second
	 * test shows. Cloud tests pass a null destination.
	 */
	static ScheduledExportConfiguration shareCopy(String destination, int interval) {
		ScheduledExportConfiguration copy = new ScheduledExportConfiguration();
		copy.setEnableScheduledExport(true);
		copy.setDestination(destination);
		copy.setDestUserName("domain\\copier");
		copy.setDestPassword("secret");
		copy.setExportInterval(interval);
		copy.setKeepRecoveryPoints(3);
		return copy;
	}

	@Test
	public void copySettingsAreSavedWithTheirPasswordHiddenReadBackAndRemoved() throws Exception {
		CIFSNode share = CIFSBackupJobTest.node(folder, "share");
		// The start time is an hour ahead and the plan is paused, so no backup runs while the
		// settings are saved and read.
		CIFSBackupConfig plan = CIFSBackupJobTest.savePlan(data, "copy", System.currentTimeMillis() + 3600 * 1000L,
				true, share);
		FlashServiceStarter.start(data.getPath());
		String copyRoot = new File(folder.getRoot(), "copy").getPath();

		// Saving derives one destination per plan node under copyRoot and creates that folder, as
		// the asserts below check.
		service.saveCopyConfiguration(shareCopy(copyRoot, 2), plan);

		// The settings file name comes from the plan's global GUID: CIFSCopy_copy.xml under
		// Configuration/CIFS.
		File file = new File(service.getCopyConfigFileName("copy"));
		assertEquals(new File(data, "Configuration/CIFS/CIFSCopy_copy.xml").getPath(), file.getPath());
		String xml = new String(Files.readAllBytes(file.toPath()));
		// The password must not appear as plain text in the saved XML, yet reading the settings
		// back must return it unchanged.
		assertFalse(xml.contains("secret"));
		CIFSScheduledExportConfiguration saved = service.getScheduledExportConfiguration("copy");
		assertEquals("secret", saved.getDestPassword());
		assertEquals(2, saved.getExportInterval());
		// The node's copy destination is the copy root plus the node folder share-dest.
		assertEquals(new File(copyRoot, "share-dest").getPath(), saved.getCopyNodes().get(0).getDestination());
		assertTrue(new File(saved.getCopyNodes().get(0).getDestination()).isDirectory());

		// Saving also writes a per-node file named after the node UUID. Removing the settings must
		// delete both files, after which a read returns null.
		File flag = new File(data, "Configuration/CIFSScheduledExport/" + share.getNodeUUID() + ".SHExportCfg.ini");
		assertTrue(flag.isFile());
		service.removeCopyConfiguration("copy");
		assertFalse(file.exists());
		assertFalse(flag.exists());
		assertNull(service.getScheduledExportConfiguration("copy"));
	}

	/**
	 * An earlier run of the service: it saves the plan's copy settings (a copy after each backup
	 * to the copy folder) and ends. Arguments: data folder, plan, copy folder.
	 */
	public static class EarlierRun {
		/**
		 * Runs in its own JVM, started by the test below. exit(0) ends that JVM and hands the
		 * parent the exit code it asserts.
		 */
		public static void main(String[] args) throws Exception {
			FlashServiceStarter.start(args[0]);
			CIFSCopyService.getInstance().saveCopyConfiguration(shareCopy(args[2], 1),
					CIFSBackupService.getInstance().getCIFSBackupConfig(args[1]));
			System.exit(0);
		}
	}

	@Test
	public void copySettingsSavedInAnEarlierRunCopyAfterABackup() throws Exception {
		CIFSNode share = CIFSBackupJobTest.node(folder, "share");
		RecoveryPointServer server = new RecoveryPointServer("rpsadmin", "rpspass", "7", "0");
		saveRpsPlan(data, "restart", System.currentTimeMillis() + 3600 * 1000L, false, share, server);
		String copyRoot = folder.newFolder("copy").getPath();
		// Saves the copy settings in a second JVM on the same class path, so the service here sees
		// them only as files left in the data folder.
		Process earlier = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), EarlierRun.class.getName(), data.getPath(), "restart", copyRoot)
				.inheritIO().start();
		// Blocks until the child exits. Any code but 0 means main did not reach System.exit(0).
		assertEquals(0, earlier.waitFor());

		FlashServiceStarter.start(data.getPath());
		Scheduler backups = CIFSBackupService.getInstance().getBackupSchedule();
		// The trigger name and group must match, spelling included, the ones under which the
		// backup service schedules the plan's incremental backup.
		TriggerKey hourly = new TriggerKey("IncremantalBackupTrigger",
				CIFSBackupService.getInstance().getIncBackupTriggerGroupName("restart"));
		// Waits up to five seconds for the start to schedule the plan. If it never does,
		// getTrigger returns null and the next line throws.
		for (int i = 0; i < 50 && backups.getTrigger(hourly) == null; i++) {
			Thread.sleep(100);
		}
		// Fires the incremental backup now instead of in an hour. The copy settings from the
		// earlier run must then copy session S0000000001.
		backups.triggerJob(backups.getTrigger(hourly).getJobKey());
		File copied = new File(copyRoot, "share-dest/S0000000001");
		waitFor(copied);
		assertTrue(copied.isDirectory());
		// Exactly one copy job must reach the server. A second submission for the same backup
		// would make this 2.
		assertEquals(1, server.getCopyJobs().size());
	}

	@Test
	public void theStartResumesTheCopyOfARecoveryPointNotCopiedYet() throws Exception {
		CIFSNode share = CIFSBackupJobTest.node(folder, "share");
		RecoveryPointServer server = new RecoveryPointServer("rpsadmin", "rpspass", "7", "0");
		CIFSBackupConfig plan = saveRpsPlan(data, "resume", System.currentTimeMillis() + 3600 * 1000L, false, share,
				server);
		FlashServiceStarter.start(data.getPath());
		CIFSBackupService.getInstance().backup(0, "manual backup", "resume", share.getNodeUUID());
		waitFor(new File(share.getDestination(), "S0000000001"));
		// Waits up to five seconds for the backup job to stop, so the backup finishes before any
		// copy settings exist and its session is left uncopied.
		for (int i = 0; i < 50 && ExtendServiceUtil.isJobRunning(share.getNodeUUID(), "91"); i++) {
			Thread.sleep(100);
		}
		String copyRoot = folder.newFolder("copy").getPath();
		service.saveCopyConfiguration(shareCopy(copyRoot, 5), plan);

		// A second start on the same data folder must find that session and copy it.
		FlashServiceStarter.start(data.getPath());
		File copied = new File(copyRoot, "share-dest/S0000000001/session.properties");
		waitFor(copied);
		assertTrue(copied.isFile());
		assertEquals(1, server.getCopyJobs().size());
	}

	@Test
	public void validationRefusesAnUnreachableShareAndATooLongBucket() throws Exception {
		FlashServiceStarter.start(data.getPath());
		ScheduledExportConfiguration unreachable = shareCopy(new File(folder.getRoot(), "no/such/share").getPath(), 1);
		try {
			// An unreachable share is refused with a ServiceException whose message names the
			// path.
			service.validateScheduledExportConfiguration(unreachable, "node");
			fail("a share the user cannot reach is refused");
		} catch (ServiceException e) {
			assertTrue(e.getMessage().contains("no/such/share"));
		}
		// A cloud copy has no share destination, so the bucket settings are what is checked.
		ScheduledExportConfiguration cloud = shareCopy(null, 1);
		cloud.setCopyToCloud(true);
		ArchiveCloudDestInfo bucket = new ArchiveCloudDestInfo();
		bucket.setcloudVendorType(0L);
		// The name is 51 characters (five groups of b123456789 plus one b) and is refused with
		// Max_length_err. The 10-character name below passes, and validation returns 0.
		bucket.setcloudBucketName("b123456789b123456789b123456789b123456789b123456789b");
		cloud.setCloudInfo(bucket);
		try {
			service.validateScheduledExportConfiguration(cloud, "node");
			fail("a bucket name over the limit is refused");
		} catch (ServiceException e) {
			assertEquals("Max_length_err", e.getErrorCode());
		}
		bucket.setcloudBucketName("b123456789");
		assertEquals(0, service.validateScheduledExportConfiguration(cloud, "node"));
	}

	/**
	 * A plan whose single node backs up to the data store of a recovery point server (the data
	 * store's folder is the node's destination), saved where the service reads its plans.
	 */
	static CIFSBackupConfig saveRpsPlan(File data, String planGlobalGuid, long startTime, boolean paused,
			CIFSNode node, RecoveryPointServer server) {
		RpsPolicy4D2D policy = new RpsPolicy4D2D();
		// The names derive from planGlobalGuid. The host name rps-<guid> is also the key under
		// which the server is registered below, so each plan reaches its own server object.
		policy.setPolicyUUID(planGlobalGuid + "-rps-plan");
		policy.setDataStoreName(planGlobalGuid + "-store");
		policy.setDataStoreDisplayName("store of " + planGlobalGuid);
		// The data store's shared path is the node's own destination, so backups routed through
		// the server still land where the tests look for S000000000n.
		policy.setDataStoreSharedPath(node.getDestination());
		server.addPolicy(policy);
		RpsHost host = new RpsHost();
		host.setRhostname("rps-" + planGlobalGuid);
		host.setUsername("rpsadmin");
		host.setPassword("rpspass");
		host.setPort(8014);
		host.setHttpProtocol(true);
		// The server is registered under the same host name and port that host carries.
		RPSServiceProxyManager.addServer(host.getRhostname(), 8014, server);
		BackupRPSDestSetting setting = new BackupRPSDestSetting();
		setting.setRpsHost(host);
		setting.setRPSPolicyUUID(policy.getPolicyUUID());
		setting.setRPSDataStore(policy.getDataStoreName());
		setting.setRPSDataStoreDisplayName(policy.getDataStoreDisplayName());
		CIFSBackupConfig plan = CIFSBackupJobTest.savePlan(data, planGlobalGuid, startTime, paused, node);
		// false together with the RPS setting sends backups to the data store. The plan is written
		// again so the service loads these settings.
		plan.setD2dOrRPSDestType(false);
		plan.setBackupRpsDestSetting(setting);
		JAXB.marshal(plan, new File(data, "Configuration/CIFS/Backup_" + planGlobalGuid + ".xml"));
		return plan;
	}

	/**
	 * Polls up to 100 times at 100 ms, about ten seconds, and returns whether or not the file
	 * appeared. Callers assert on the file afterwards.
	 */
	static void waitFor(File file) throws InterruptedException {
		for (int i = 0; i < 100 && !file.exists(); i++) {
			Thread.sleep(100);
		}
	}

	@Test
	public void everySecondScheduledBackupIsCopiedThroughTheRecoveryPointServerAndTheNextCopyIsChained()
			throws Exception {
		CIFSNode share = CIFSBackupJobTest.node(folder, "share");
		RecoveryPointServer server = new RecoveryPointServer("rpsadmin", "rpspass", "7", "0");
		// A start 1.5 seconds ahead makes the scheduled backup the first of the two backups the
		// interval of 2 counts.
		CIFSBackupConfig plan = saveRpsPlan(data, "every2", System.currentTimeMillis() + 1500, false, share, server);
		FlashServiceStarter.start(data.getPath());
		String copyRoot = folder.newFolder("copy").getPath();
		service.saveCopyConfiguration(shareCopy(copyRoot, 2), plan);
		File copied = new File(copyRoot, "share-dest");

		// Waits for the first session and its monitor. With interval 2, that session must not be
		// copied on its own.
		waitFor(new File(share.getDestination(), "S0000000001"));
		JobMonitor first = null;
		for (int i = 0; i < 50 && first == null; i++) {
			Thread.sleep(100);
			first = JobMonitorService.getInstance().getLastJobMonitor(share.getNodeUUID(), "91");
		}
		assertEquals(10L, first.getJobStatus());
		Scheduler backups = CIFSBackupService.getInstance().getBackupSchedule();
		// Fires the incremental trigger for the second backup, which completes the interval.
		// S0000000002 is copied and S0000000001 is not.
		backups.triggerJob(backups.getTrigger(new TriggerKey("IncremantalBackupTrigger",
				CIFSBackupService.getInstance().getIncBackupTriggerGroupName("every2"))).getJobKey());
		waitFor(new File(copied, "S0000000002/session.properties"));
		assertTrue(new File(copied, "S0000000002/session.properties").isFile());
		assertFalse(new File(copied, "S0000000001").exists());
		assertEquals(1, server.getCopyJobs().size());
		// Both backups went through the server, and exactly one copy did.
		assertEquals(2, server.getBackupJobs().size());

		// Waits up to five seconds for the copy job, of type 2, to stop running.
		for (int i = 0; i < 50 && ExtendServiceUtil.isJobRunning(share.getNodeUUID(), "2"); i++) {
			Thread.sleep(100);
		}
		Scheduler copies = CIFSBackupService.getInstance().getOtherScheduler();
		// The copy's monitor thread is named JobMonitor- plus the job id that the server recorded.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("JobMonitor-" + server.getCopyJobs().get(0).getJobId())) {
				// the finished copy waits a minute before it submits the next one; woken, it
				// submits at once
				thread.interrupt();
			}
		}
		// Recounts from zero on each pass for up to five seconds. Two jobs named CIFSCopyJob plus
		// the node UUID show that the next copy was scheduled after the first.
		int chained = 0;
		for (int i = 0; i < 50 && chained < 2; i++) {
			Thread.sleep(100);
			chained = 0;
			for (JobKey key : copies.getJobKeys(GroupMatcher.jobGroupEquals("CIFSCopyJobGroup"))) {
				chained += key.getName().startsWith("CIFSCopyJob" + share.getNodeUUID()) ? 1 : 0;
			}
		}
		assertEquals(2, chained);
	}

	@Test
	public void noCopyRunsForAPausedPlanOrOutsideTheCopyWindow() throws Exception {
		CIFSNode share = CIFSBackupJobTest.node(folder, "share");
		RecoveryPointServer server = new RecoveryPointServer("rpsadmin", "rpspass", "7", "0");
		// paused true saves the plan disabled, so the first submitCopyJob must send nothing to the
		// server.
		CIFSBackupConfig plan = saveRpsPlan(data, "gate", System.currentTimeMillis() + 3600 * 1000L, true, share,
				server);
		FlashServiceStarter.start(data.getPath());
		// A manual backup still writes a session while the plan is paused, which gives the later
		// copy something to take.
		CIFSBackupService.getInstance().backup(0, "manual backup", "gate", share.getNodeUUID());
		waitFor(new File(share.getDestination(), "S0000000001"));
		String copyRoot = folder.newFolder("copy").getPath();
		ScheduledExportConfiguration copy = shareCopy(copyRoot, 1);
		service.saveCopyConfiguration(copy, plan);

		service.submitCopyJob("gate", share.getNodeUUID());
		// A fixed wait, because the check is that nothing arrives, so there is no file to poll
		// for.
		Thread.sleep(1000);
		assertTrue(server.getCopyJobs().isEmpty());

		// Enables the plan and writes it over its file, leaving the copy window as the only gate.
		plan.setDisablePlan(false);
		JAXB.marshal(plan, new File(data, "Configuration/CIFS/Backup_gate.xml"));
		Calendar now = Calendar.getInstance();
		DailyScheduleDetailItem otherDay = new DailyScheduleDetailItem();
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so % 7 + 1 gives tomorrow. For
		// example, Tuesday 3 gives 4, and Saturday 7 wraps to 1.
		otherDay.setDayofWeek(now.get(Calendar.DAY_OF_WEEK) % 7 + 1);
		ScheduleDetailItem slot = new ScheduleDetailItem();
		slot.setStartTime(new DayTime(0, 0));
		// A whole-day slot, so only the day decides whether now falls inside the window.
		slot.setEndTime(new DayTime(23, 59));
		otherDay.setScheduleDetailItems(new ArrayList<ScheduleDetailItem>(Arrays.asList(slot)));
		AdvanceSchedule window = new AdvanceSchedule();
		window.setDailyScheduleDetailItems(new ArrayList<DailyScheduleDetailItem>(Arrays.asList(otherDay)));
		copy.setSchedule(window);
		// Saved again, so that submitCopyJob works against the new window.
		service.saveCopyConfiguration(copy, plan);
		service.submitCopyJob("gate", share.getNodeUUID());
		Thread.sleep(1000);
		assertTrue(server.getCopyJobs().isEmpty());

		// Moving the window to today lets the third submission through, and it copies S0000000001.
		otherDay.setDayofWeek(now.get(Calendar.DAY_OF_WEEK));
		service.saveCopyConfiguration(copy, plan);
		service.submitCopyJob("gate", share.getNodeUUID());
		waitFor(new File(copyRoot, "share-dest/S0000000001"));
		assertEquals(1, server.getCopyJobs().size());
	}

	/**
	 * An ad hoc copy of the node's session in the plan to the copy folder.
	 */
	private static CopyJob adhocCopy(CIFSBackupConfig plan, CIFSNode share, int session, String copyRoot) {
		CopyJob job = new CopyJob();
		job.setPlanGlobalUUID(plan.getPlanGlobalGuid());
		job.setVmInstanceUUID(share.getNodeUUID());
		// Job type 2, the type under which the tests look up copy monitors.
		job.setJobType(2);
		job.setSessionNumber(session);
		job.setDestinationPath(copyRoot);
		// The source is the plan's recovery point server and data store rather than a session
		// path.
		job.setRpsHost(plan.getBackupRpsDestSetting().getRpsHost());
		job.setRpsDataStore(plan.getBackupRpsDestSetting().getRPSDataStore());
		return job;
	}

	@Test
	public void adhocCopyCopiesTheChosenRecoveryPointAtOnceAndItsMonitorTellsTheCopy() throws Exception {
		CIFSNode share = CIFSBackupJobTest.node(folder, "share");
		RecoveryPointServer server = new RecoveryPointServer("rpsadmin", "rpspass", "7", "0");
		CIFSBackupConfig plan = saveRpsPlan(data, "adhoc", System.currentTimeMillis() + 3600 * 1000L, true, share,
				server);
		FlashServiceStarter.start(data.getPath());
		// The first of two manual backups. The copy of session 1 must leave session 2 uncopied.
		CIFSBackupService.getInstance().backup(0, "manual backup", "adhoc", share.getNodeUUID());
		waitFor(new File(share.getDestination(), "S0000000001"));
		// The second backup is requested only after the first job has stopped or five seconds have
		// passed.
		for (int i = 0; i < 50 && ExtendServiceUtil.isJobRunning(share.getNodeUUID(), "91"); i++) {
			Thread.sleep(100);
		}
		CIFSBackupService.getInstance().backup(1, "manual backup", "adhoc", share.getNodeUUID());
		waitFor(new File(share.getDestination(), "S0000000002"));
		String copyRoot = folder.newFolder("copy").getPath();

		CopyJob job = adhocCopy(plan, share, 1, copyRoot);
		// Lengthens each copy to 1.5 s, so the running copy's monitor can be read before
		// S0000000001 exists. The finally block resets it so later copies are not slowed.
		NativeFacadeImpl.setCopyMillis(1500);
		JobMonitor running = null;
		try {
			service.submitAdhocCrpJob(job);
			for (int i = 0; i < 50 && running == null; i++) {
				Thread.sleep(100);
				// Copy monitors are kept by node and type 2, and the first one found is taken.
				Map<Long, JobMonitor> monitors = JobMonitorService.getInstance()
						.getVMJobMonitorMapByJobType(share.getNodeUUID(), "2");
				running = monitors.isEmpty() ? null : monitors.values().iterator().next();
			}
		} finally {
			NativeFacadeImpl.setCopyMillis(0);
		}
		File copied = new File(copyRoot, "share-dest");
		// The monitor must name the node's destination as source, session 1, the server host
		// rps-adhoc as source machine, and the node folder under copyRoot as a share target.
		assertEquals(share.getDestination(), running.getCopySourcePath());
		assertEquals(1, running.getCopySourceSessionId());
		assertEquals("rps-adhoc", running.getCopySourceMachineName());
		assertEquals(copied.getPath(), running.getCopyTargetPath());
		assertEquals("LOCAL_OR_NETWORKSHARE", running.getCopyTargetType());
		assertFalse(new File(copied, "S0000000001").exists());
		waitFor(new File(copied, "S0000000001"));
		assertTrue(new File(copied, "S0000000001").isDirectory());
		assertFalse(new File(copied, "S0000000002").exists());
		assertEquals(1, server.getCopyJobs().size());
	}

	@Test
	public void adhocCopyOfAMissingRecoveryPointFailsAndCopiesNothing() throws Exception {
		CIFSNode share = CIFSBackupJobTest.node(folder, "share");
		RecoveryPointServer server = new RecoveryPointServer("rpsadmin", "rpspass", "7", "0");
		CIFSBackupConfig plan = saveRpsPlan(data, "missing", System.currentTimeMillis() + 3600 * 1000L, true, share,
				server);
		FlashServiceStarter.start(data.getPath());
		CIFSBackupService.getInstance().backup(0, "manual backup", "missing", share.getNodeUUID());
		waitFor(new File(share.getDestination(), "S0000000001"));
		String copyRoot = folder.newFolder("copy").getPath();

		// Session 7 was never written, since only S0000000001 exists.
		CopyJob job = adhocCopy(plan, share, 7, copyRoot);
		service.submitAdhocCrpJob(job);
		JobMonitor copy = null;
		for (int i = 0; i < 50 && copy == null; i++) {
			Thread.sleep(100);
			copy = JobMonitorService.getInstance().getLastJobMonitor(share.getNodeUUID(), "2");
		}
		// The copy's monitor records status 3, and nothing is written to the copy folder.
		assertEquals(3L, copy.getJobStatus());
		assertEquals(0, new File(copyRoot).list().length);
	}

	@Test
	public void adhocCopyOfANodeInNoPlanFails() throws Exception {
		FlashServiceStarter.start(data.getPath());
		CopyJob job = new CopyJob();
		// The plan and node match nothing saved, although a session path is given directly.
		job.setPlanGlobalUUID("removed");
		job.setVmInstanceUUID("node-of-no-plan");
		job.setSessionNumber(1);
		job.setSessionPath(folder.newFolder("share-dest").getPath());
		job.setDestinationPath(folder.newFolder("copy").getPath());
		try {
			service.submitAdhocCrpJob(job);
			fail("an ad hoc copy that cannot be submitted fails");
		} catch (ServiceException e) {
			// The failure surfaces as the generic Common_ErrorOccursInService code.
			assertEquals(FlashServiceErrorCode.Common_ErrorOccursInService, e.getErrorCode());
		}
	}

	@Test
	public void theStartPutsTheAdvancedCopyScheduleOfEachNodeBack() throws Exception {
		CIFSNode share = CIFSBackupJobTest.node(folder, "share");
		// Both the plan and the copy settings are written straight to the files the service reads
		// at start, without saveCopyConfiguration.
		CIFSBackupJobTest.savePlan(data, "advanced", System.currentTimeMillis() + 3600 * 1000L, false, share);
		CIFSScheduledExportConfiguration copy = new CIFSScheduledExportConfiguration();
		copy.setPlanGlobalUUID("advanced");
		copy.setEnableScheduledExport(true);
		copy.setDestination(folder.newFolder("copy").getPath());
		CIFSCopyNode node = new CIFSCopyNode();
		node.setNodeUUID(share.getNodeUUID());
		node.setDestination(new File(copy.getDestination(), "share-dest").getPath());
		copy.setCopyNodes(new ArrayList<CIFSCopyNode>(Arrays.asList(node)));
		// One window: Mondays from 22:00 to 23:00.
		DailyScheduleDetailItem monday = new DailyScheduleDetailItem();
		monday.setDayofWeek(Calendar.MONDAY);
		ScheduleDetailItem slot = new ScheduleDetailItem();
		slot.setStartTime(new DayTime(22, 0));
		slot.setEndTime(new DayTime(23, 0));
		monday.setScheduleDetailItems(new ArrayList<ScheduleDetailItem>(Arrays.asList(slot)));
		AdvanceSchedule schedule = new AdvanceSchedule();
		schedule.setDailyScheduleDetailItems(new ArrayList<DailyScheduleDetailItem>(Arrays.asList(monday)));
		copy.setSchedule(schedule);
		JAXB.marshal(copy, new File(data, "Configuration/CIFS/CIFSCopy_advanced.xml"));

		FlashServiceStarter.start(data.getPath());
		// Joins each thread whose name starts with Restart-Resume-Thread, up to ten seconds each,
		// so the start's work is done before the trigger is read.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("Restart-Resume-Thread")) {
				thread.join(10000);
			}
		}

		Scheduler scheduler = CIFSBackupService.getInstance().getOtherScheduler();
		Trigger trigger = scheduler.getTrigger(new TriggerKey("CIFSCopyJobTrigger" + share.getNodeUUID() + "1",
				"CIFSCopyJobTriggerGroup"));
		Calendar next = Calendar.getInstance();
		// Whatever today is, the next fire time must fall on a Monday at hour 22.
		next.setTime(trigger.getNextFireTime());
		assertEquals(Calendar.MONDAY, next.get(Calendar.DAY_OF_WEEK));
		assertEquals(22, next.get(Calendar.HOUR_OF_DAY));
		// The job's data map must carry the node UUID and a CopyJob whose destination is the
		// node's copy folder.
		JobDataMap job = scheduler.getJobDetail(trigger.getJobKey()).getJobDataMap();
		assertEquals(share.getNodeUUID(), job.getString("nodeUUID"));
		assertEquals(node.getDestination(), ((CopyJob) job.get("Job")).getDestinationPath());
	}

	@Test
	public void aCopyToTheCloudKeepsItsBucketAndLandsThereAsObjects() throws Exception {
		// Registers the account whose id and key the cloud settings below use.
		InMemoryCloud.addAccount("copier-id", "copier-key");
		CIFSNode share = CIFSBackupJobTest.node(folder, "share");
		RecoveryPointServer server = new RecoveryPointServer("rpsadmin", "rpspass", "7", "0");
		CIFSBackupConfig plan = saveRpsPlan(data, "cloud", System.currentTimeMillis() + 3600 * 1000L, false, share,
				server);
		FlashServiceStarter.start(data.getPath());
		CIFSBackupService.getInstance().backup(0, "manual backup", "cloud", share.getNodeUUID());
		waitFor(new File(share.getDestination(), "S0000000001"));
		for (int i = 0; i < 50 && ExtendServiceUtil.isJobRunning(share.getNodeUUID(), "91"); i++) {
			Thread.sleep(100);
		}
		ScheduledExportConfiguration copy = shareCopy(null, 1);
		copy.setCopyToCloud(true);
		ArchiveCloudDestInfo cloud = new ArchiveCloudDestInfo();
		cloud.setcloudVendorType(0L);
		cloud.setCloudSubVendorType(0L);
		cloud.setcloudBucketName("copies");
		cloud.setcloudVendorUserName("copier-id");
		cloud.setcloudVendorPassword("copier-key");
		cloud.setcloudUseProxy(true);
		cloud.setcloudProxyServerName("proxy.example.com");
		cloud.setcloudProxyPort(3128L);
		cloud.setcloudProxyRequireAuth(true);
		cloud.setcloudProxyUserName("proxy-user");
		cloud.setcloudProxyPassword("proxy-pass");
		copy.setCloudInfo(cloud);

		service.saveCopyConfiguration(copy, plan);
		ArchiveCloudDestInfo saved = CloudConfigXMLParser.loadXml(DocumentBuilderFactory.newInstance()
				.newDocumentBuilder().parse(new File(service.getCopyConfigFileName("cloud"))));
		String bucket = saved.getcloudBucketName();
		// The stored bucket name ends with the given name and equals its encoded form. The account
		// key is not stored as plain text.
		assertTrue(bucket.endsWith("copies"));
		assertEquals(bucket, saved.getEncodedCloudBucketName());
		assertFalse(new String(Files.readAllBytes(new File(service.getCopyConfigFileName("cloud")).toPath()))
				.contains("copier-key"));
		// Reading through the service returns the key and the proxy host, port, user and password
		// unchanged.
		ArchiveCloudDestInfo read = service.getScheduledExportConfiguration("cloud").getCloudInfo();
		assertEquals("copier-key", read.getcloudVendorPassword());
		assertEquals("proxy.example.com:3128", read.getcloudProxyServerName() + ":" + read.getcloudProxyPort());
		assertEquals("proxy-user/proxy-pass", read.getcloudProxyUserName() + "/" + read.getcloudProxyPassword());
		NativeFacadeImpl.setCopyMillis(1500);
		JobMonitor running = null;
		try {
			service.submitCopyJob("cloud", share.getNodeUUID());
			for (int i = 0; i < 50 && running == null; i++) {
				Thread.sleep(100);
				Map<Long, JobMonitor> monitors = JobMonitorService.getInstance()
						.getVMJobMonitorMapByJobType(share.getNodeUUID(), "2");
				running = monitors.isEmpty() ? null : monitors.values().iterator().next();
			}
		} finally {
			NativeFacadeImpl.setCopyMillis(0);
		}
		// A cloud copy's monitor reports target type CLOUD, with the stored bucket name as target
		// path.
		assertEquals("CLOUD", running.getCopyTargetType());
		assertEquals(bucket, running.getCopyTargetPath());
		// Objects are keyed as bucket/nodeUUID/session/file. The poll waits up to five seconds for
		// this one.
		String object = bucket + "/" + share.getNodeUUID() + "/S0000000001/session.properties";
		for (int i = 0; i < 50 && !InMemoryCloud.objectKeys().contains(object); i++) {
			Thread.sleep(100);
		}
		// On failure the message lists every key present.
		assertTrue(InMemoryCloud.objectKeys().toString(), InMemoryCloud.objectKeys().contains(object));
	}
}
