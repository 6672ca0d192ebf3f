/*
 * Tests the CIFS backup service using nodes and plans built by CIFSBackupJobTest helpers inside a
 * temporary data folder. After the service is started on that folder, tests poll the job monitor
 * service, the plan's scheduler group, session folders and the activity log to see the results of
 * manual, console-driven and retried scheduled backups. The last test checks the order in which
 * plan validation reports missing fields.
 */
package com.ca.arcflash.webservice.service.extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import javax.xml.bind.JAXB;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quartz.JobKey;
import org.quartz.impl.matchers.GroupMatcher;

import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.FlashServiceStarter;
import com.ca.arcflash.webservice.data.JobMonitor;
import com.ca.arcflash.webservice.data.backup.extend.CIFSBackupConfig;
import com.ca.arcflash.webservice.data.backup.extend.CIFSNode;
import com.ca.arcflash.webservice.edge.d2dreg.EdgeRegInfo;
import com.ca.arcflash.webservice.scheduler.extend.CIFSBackupJobTest;
import com.ca.arcflash.webservice.service.JobMonitorService;
import com.ca.arcflash.webservice.service.ServiceException;
import com.ca.arcflash.webservice.toedge.EdgeConsole;
import com.ca.arcflash.webservice.toedge.WebServiceFactory;

public class CIFSBackupServiceTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File data;
	private CIFSBackupService service = CIFSBackupService.getInstance();

	@Before
	public void start() throws Exception {
		// The backup scheduler outlives each test, so it is cleared before any plan is loaded.
		service.getBackupSchedule().clear();
		data = folder.newFolder("data");
	}

	/**
	 * Polls every 100 ms, up to 100 times (about ten seconds), for the node's last job monitor of
	 * type "91", and returns null if none appears.
	 */
	private static JobMonitor waitForEnd(CIFSNode node) throws Exception {
		JobMonitor last = null;
		for (int i = 0; i < 100 && last == null; i++) {
			Thread.sleep(100);
			last = JobMonitorService.getInstance().getLastJobMonitor(node.getNodeUUID(), "91");
		}
		return last;
	}

	@Test
	public void backupNowRunsAtOnceAndRefusesANodeWithAJobRunning() throws Exception {
		CIFSNode share = CIFSBackupJobTest.node(folder, "share");
		// The schedule lies an hour ahead, so only the manual backup below can produce a session.
		CIFSBackupConfig plan = CIFSBackupJobTest.savePlan(data, "now", System.currentTimeMillis() + 3600 * 1000L,
				true, share);
		FlashServiceStarter.start(data.getPath());

		// A manual backup returns 0 and runs at once, leaving job method 0 and the first session
		// folder on the share.
		assertEquals(0, service.backup(0, "manual backup", plan.getPlanGlobalGuid(), share.getNodeUUID()));
		JobMonitor last = waitForEnd(share);
		assertNotNull(last);
		assertEquals(0L, last.getJobMethod());
		assertTrue(new File(share.getDestination(), "S0000000001").isDirectory());

		// Registering a monitor with job id 424242 makes the node look busy, so the second backup
		// must be refused with the other-job-running code.
		JobMonitorService.getInstance().getJobMonitorByNodeUUIDInternal(share.getNodeUUID(), "91", 424242L);
		try {
			service.backup(1, "manual backup", plan.getPlanGlobalGuid(), share.getNodeUUID());
			fail("a node with a backup running takes no other");
		} catch (ServiceException e) {
			assertEquals(FlashServiceErrorCode.Common_OtherJobIsRunning, e.getErrorCode());
		} finally {
			// The fake monitor is removed even if the assertion fails, so it cannot block later
			// tests.
			JobMonitorService.getInstance().removeVMJobMonitor(share.getNodeUUID(), "91", 424242L);
		}
	}

	@Test
	public void bothNodesTheConsoleTookOutLeaveThePlanAndTheEmptyPlanIsRemoved() throws Exception {
		// The console registration and the matching fake console let the service ask for plan
		// status over the registered address.
		EdgeRegInfo reg = new EdgeRegInfo();
		reg.setEdgeUUID("AGENT-LEFT");
		reg.setEdgeWSDL("http://consoleleft:8015/services/EdgeService?wsdl");
		new File(data, "Configuration").mkdirs();
		JAXB.marshal(reg, new File(data, "Configuration/EdgeRegistration_CentralManagement.xml"));
		EdgeConsole console = new EdgeConsole("AGENT-LEFT");
		WebServiceFactory.addConsole("consoleleft", 8015, console);
		CIFSNode share1 = CIFSBackupJobTest.node(folder, "share1");
		CIFSNode share2 = CIFSBackupJobTest.node(folder, "share2");
		CIFSBackupConfig plan = CIFSBackupJobTest.savePlan(data, "left", System.currentTimeMillis() + 1500, false,
				share1, share2);
		// The console reports status 2 for the plan, which the test expects to remove both nodes
		// from the plan at startup.
		console.setPlanStatus(plan.getPlanGuid(), 2);

		FlashServiceStarter.start(data.getPath());

		File file = new File(data, "Configuration/CIFS/Backup_left.xml");
		// Waits up to five seconds for the plan file to be deleted; afterwards, the plan's group
		// must be empty and neither share may hold a session.
		for (int i = 0; i < 50 && file.exists(); i++) {
			Thread.sleep(100);
		}
		assertFalse(file.exists());
		assertTrue(service.getBackupSchedule().getJobKeys(GroupMatcher.jobGroupEquals(
				service.getBackupJobGroupName("left"))).isEmpty());
		assertFalse(new File(share1.getDestination(), "S0000000001").exists());
		assertFalse(new File(share2.getDestination(), "S0000000001").exists());
	}

	@Test
	public void failedScheduledBackupIsRetriedAfterTheRetryPolicyWait() throws Exception {
		CIFSNode share = CIFSBackupJobTest.node(folder, "gone");
		// Pointing the share at a folder that does not exist makes the scheduled backup, due 1.5 s
		// after saving, fail.
		share.setPath(new File(folder.getRoot(), "no-such-share").getPath());
		CIFSBackupConfig plan = CIFSBackupJobTest.savePlan(data, "retry", System.currentTimeMillis() + 1500, false,
				share);
		FlashServiceStarter.start(data.getPath());

		JobMonitor last = waitForEnd(share);
		assertNotNull(last);
		// The failed job ends with status 3, after which a retry job is expected in the plan's
		// group within five seconds.
		assertEquals(3L, last.getJobStatus());
		String retryJob = null;
		for (int i = 0; i < 50 && retryJob == null; i++) {
			Thread.sleep(100);
			for (JobKey key : service.getBackupSchedule().getJobKeys(
					GroupMatcher.jobGroupEquals(service.getBackupJobGroupName(plan.getPlanGlobalGuid())))) {
				if (key.getName().endsWith("_1_RETRY")) {
					retryJob = key.getName();
				}
			}
		}
		// The retry job name combines the node UUID, the failed job id and the suffix _1_RETRY.
		assertEquals("IncrementalBackupJob_" + share.getNodeUUID() + "_" + last.getJobId() + "_1_RETRY", retryJob);
		String log = new String(Files.readAllBytes(new File(data, "Logs/ActivityLog.log").toPath()));
		assertTrue(log.contains("The failed backup of job " + last.getJobId() + " will be retried at"));
		assertFalse(new File(share.getDestination(), "S0000000001").exists());
	}

	@Test
	public void planChecksNameTheMissingPart() throws Exception {
		CIFSBackupConfig plan = new CIFSBackupConfig();
		// Validation reports a null plan first, then a missing global GUID before a missing plan
		// GUID.
		assertValidationError(null, FlashServiceErrorCode.Common_NullParameter);
		assertValidationError(plan, FlashServiceErrorCode.EXTEND_ERR_NULL_PLAN_GLOBAL_GUID);
		plan.setPlanGlobalGuid("global");
		assertValidationError(plan, FlashServiceErrorCode.EXTEND_ERR_NULL_PLAN_GUID);
	}

	private void assertValidationError(CIFSBackupConfig plan, String errorCode) {
		try {
			service.validateBaseBackupConfig(plan);
			fail("the plan is refused");
		} catch (ServiceException e) {
			assertEquals(errorCode, e.getErrorCode());
		}
	}
}
