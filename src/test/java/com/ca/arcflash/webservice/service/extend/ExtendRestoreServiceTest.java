/*
 * Each test starts the service on its own temporary data folder with one saved plan and runs a
 * manual backup of one node. It waits for the first session folder, S0000000001, and for the
 * backup job to stop, then restores that session and checks the restored data. The file-share test
 * holds each native copy at 1000 ms, so a second restore of the same node arrives while the first
 * is running and is refused. The Office 365 test then calls restoreNow with error code -998 and
 * expects -1 and a skip line in Logs/ActivityLog.log.
 */
package com.ca.arcflash.webservice.service.extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.FlashServiceStarter;
import com.ca.arcflash.webservice.data.backup.extend.CIFSNode;
import com.ca.arcflash.webservice.data.backup.extend.Mailbox;
import com.ca.arcflash.webservice.data.backup.extend.Office365Node;
import com.ca.arcflash.webservice.data.job.rps.RestoreJobArg;
import com.ca.arcflash.webservice.data.restore.RestoreJob;
import com.ca.arcflash.webservice.jni.NativeFacadeImpl;
import com.ca.arcflash.webservice.scheduler.extend.CIFSBackupJobTest;
import com.ca.arcflash.webservice.scheduler.extend.Office365BackupJobTest;
import com.ca.arcflash.webservice.service.ServiceException;

public class ExtendRestoreServiceTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Always asks for session 1, the session whose folder the tests wait for, and passes the
	 * destination as a path string.
	 */
	private static RestoreJob restore(String nodeUUID, String sessionPath, File destination) {
		RestoreJob job = new RestoreJob();
		job.setVmInstanceUUID(nodeUUID);
		job.setSessionPath(sessionPath);
		job.setSessionNumber(1);
		job.setDestinationPath(destination.getPath());
		return job;
	}

	/**
	 * Polls at most 50 times, 100 ms apart, so it gives up after about 5 seconds without failing;
	 * a job still running then shows up in the assertions that follow.
	 */
	private static void waitWhileRunning(String nodeUUID, String jobType) throws InterruptedException {
		for (int i = 0; i < 50 && ExtendServiceUtil.isJobRunning(nodeUUID, jobType); i++) {
			Thread.sleep(100);
		}
	}

	@Test
	public void aFileShareRecoveryPointIsRestoredToAFolderAndASecondRestoreOfTheNodeIsRefused() throws Exception {
		File data = folder.newFolder("data");
		CIFSNode share = CIFSBackupJobTest.node(folder, "share");
		new File(share.getPath(), "docs").mkdirs();
		Files.write(new File(share.getPath(), "docs/report.txt").toPath(), "q3".getBytes(StandardCharsets.UTF_8));
		// The plan's time is one hour past now; 3600 * 1000L keeps the product in long arithmetic.
		CIFSBackupJobTest.savePlan(data, "restore", System.currentTimeMillis() + 3600 * 1000L, false, share);
		FlashServiceStarter.start(data.getPath());
		CIFSBackupService.getInstance().backup(0, "manual backup", "restore", share.getNodeUUID());
		CIFSCopyServiceTest.waitFor(new File(share.getDestination(), "S0000000001"));
		waitWhileRunning(share.getNodeUUID(), "91");
		File nowhere = new File(folder.getRoot(), "nowhere");
		File restored = new File(folder.getRoot(), "restored");

		// A job with an empty node UUID; the final check that nowhere does not exist shows it
		// restores nothing.
		CIFSRestoreService.getInstance().submitRestoreJob(restore("", share.getDestination(), nowhere));
		// Each native copy now takes 1000 ms, which keeps the restore running long enough for the
		// competing submission; the finally block sets it back to 0 even when an assertion fails.
		NativeFacadeImpl.setCopyMillis(1000);
		try {
			CIFSRestoreService.getInstance().submitRestoreJob(restore(share.getNodeUUID(), share.getDestination(),
					restored));
			// Waits up to about 5 seconds for the restore, job type "1", to be seen running before
			// it submits the competing one.
			for (int i = 0; i < 50 && !ExtendServiceUtil.isJobRunning(share.getNodeUUID(), "1"); i++) {
				Thread.sleep(100);
			}
			CIFSRestoreService.getInstance().submitRestoreJob(restore(share.getNodeUUID(), share.getDestination(),
					nowhere));
			// fail throws an AssertionError, which the ServiceException handler does not catch, so
			// the test fails if the third submission is accepted.
			fail("a node with a restore running takes no other");
		} catch (ServiceException e) {
			assertEquals(FlashServiceErrorCode.Common_OtherJobIsRunning, e.getErrorCode());
		} finally {
			NativeFacadeImpl.setCopyMillis(0);
		}
		// The restored file is read only after the restore has stopped running.
		waitWhileRunning(share.getNodeUUID(), "1");
		assertEquals("q3", new String(Files.readAllBytes(new File(restored, "docs/report.txt").toPath()),
				StandardCharsets.UTF_8));
		assertFalse(nowhere.exists());
	}

	@Test
	public void anOffice365RecoveryPointsItemsAreRestoredAndARestoreOnAPurgedDataStoreIsSkipped()
			throws Exception {
		File data = folder.newFolder("data");
		Office365Node account = Office365BackupJobTest.node(folder, "alice@tenant.test", false);
		Mailbox mailbox = new Mailbox();
		mailbox.setEmailAddress("sales@tenant.test");
		account.setMailboxes(Arrays.asList(mailbox));
		Office365BackupJobTest.savePlan(data, "o365restore", System.currentTimeMillis() + 3600 * 1000L, account);
		FlashServiceStarter.start(data.getPath());
		Office365BackupService.getInstance().backup(0, "manual backup", "o365restore", account.getNodeUUID());
		CIFSCopyServiceTest.waitFor(new File(account.getDestination(), "S0000000001"));
		waitWhileRunning(account.getNodeUUID(), "90");
		File restored = new File(folder.getRoot(), "restored");

		Office365RestoreService.getInstance().submitRestoreJob(restore(account.getNodeUUID(),
				account.getDestination(), restored));
		CIFSCopyServiceTest.waitFor(new File(restored, "sales@tenant.test"));
		assertTrue(new File(restored, "sales@tenant.test").isFile());

		RestoreJobArg purged = new RestoreJobArg();
		purged.setErrorCode(-998);
		purged.setJobType(1);
		purged.setDataStoreName("store1");
		purged.setJobScript(restore(account.getNodeUUID(), account.getDestination(), restored));
		assertEquals(-1, Office365RestoreService.getInstance().restoreNow(purged));
		String log = new String(Files.readAllBytes(new File(data, "Logs/ActivityLog.log").toPath()),
				StandardCharsets.UTF_8);
		assertTrue(log, log.contains("The restore job is skipped, because data store store1 is being purged."));
	}
}
