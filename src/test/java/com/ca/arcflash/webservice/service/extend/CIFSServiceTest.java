/*
 * Lets the first scheduled backup of a plan with a default RetentionPolicy run on a temporary data
 * folder. It then checks three queries on the result: recent recovery points between a time taken
 * before the start and now, protection information by backup type, and the backup summary. The
 * recovery points and the protection entry must each show exactly one backup of type 1, and the
 * summary must show a recent incremental backup.
 */
package com.ca.arcflash.webservice.service.extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.util.Date;

import javax.xml.bind.JAXB;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ca.arcflash.webservice.FlashServiceStarter;
import com.ca.arcflash.webservice.data.BackupInformationSummary;
import com.ca.arcflash.webservice.data.ProtectionInformation;
import com.ca.arcflash.webservice.data.backup.RetentionPolicy;
import com.ca.arcflash.webservice.data.backup.extend.CIFSBackupConfig;
import com.ca.arcflash.webservice.data.backup.extend.CIFSNode;
import com.ca.arcflash.webservice.data.restore.RecoveryPoint;
import com.ca.arcflash.webservice.scheduler.extend.CIFSBackupJobTest;
import com.ca.arcflash.webservice.service.JobMonitorService;

/**
 * What the console reads back of a plan's backups.
 */
public class CIFSServiceTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void recoveryPointsProtectionAndSummaryShowTheScheduledBackup() throws Exception {
		File data = folder.newFolder("data");
		CIFSNode share = CIFSBackupJobTest.node(folder, "share");
		CIFSBackupConfig plan = CIFSBackupJobTest.savePlan(data, "queried", System.currentTimeMillis() + 1500, false,
				share);
		plan.setRetentionPolicy(new RetentionPolicy());
		JAXB.marshal(plan, new File(data, "Configuration/CIFS/Backup_queried.xml"));
		// Taken before the start, so the scheduled backup falls inside the date range queried
		// below.
		long before = System.currentTimeMillis();
		FlashServiceStarter.start(data.getPath());
		// Polls up to ten seconds for the backup's monitor under job type 91. If it never appears,
		// the queries below find no backup.
		for (int i = 0; i < 100
				&& JobMonitorService.getInstance().getLastJobMonitor(share.getNodeUUID(), "91") == null; i++) {
			Thread.sleep(100);
		}
		CIFSBackupConfig config = CIFSBackupService.getInstance().getCIFSBackupConfig("queried", share.getNodeUUID());

		RecoveryPoint[] points = CIFSService.getInstance().getCIFSRecentBackupsByServerTime(-1, -1, new Date(before),
				new Date(), false, config);
		assertEquals(1, points.length);
		assertEquals(1, points[0].getBackupType());

		ProtectionInformation[] protection = CIFSBackupService.getInstance().getProtectionInformation(config);
		ProtectionInformation incremental = null;
		// Keeps the entry of backup type 1. If several entries have that type, the last one wins.
		for (ProtectionInformation info : protection) {
			if (info.getBackupType() == 1) {
				incremental = info;
			}
		}
		// A backup type 1 entry must be present, and its count must be the single backup.
		assertNotNull(incremental);
		assertEquals(1, incremental.getCount());

		BackupInformationSummary summary = CIFSService.getInstance().getCIFSBackupInformationSummaryWithLicInfo(config);
		assertNotNull(summary.getRecentIncrementalBackup());
	}
}
