package com.ca.arcflash.webservice.scheduler.extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXB;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ca.arcflash.webservice.FlashServiceStarter;
import com.ca.arcflash.webservice.data.JobMonitor;
import com.ca.arcflash.webservice.data.backup.BackupSchedule;
import com.ca.arcflash.webservice.data.backup.extend.CIFSBackupConfig;
import com.ca.arcflash.webservice.data.backup.extend.CIFSNode;
import com.ca.arcflash.webservice.service.JobMonitorService;
import com.ca.arcflash.webservice.service.extend.CIFSBackupService;

public class CIFSBackupJobTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File data;

	@Before
	public void clearScheduler() throws Exception {
		CIFSBackupService.getInstance().getBackupSchedule().clear();
		data = folder.newFolder("data");
	}

	/**
	 * A plan of file shares whose incremental backup first fires at the start time and repeats
	 * hourly, saved where the service reads its plans.
	 */
	public static CIFSBackupConfig savePlan(File data, String planGlobalGuid, long startTime, boolean paused,
			CIFSNode... nodes) {
		CIFSBackupConfig config = new CIFSBackupConfig();
		config.setPlanGlobalGuid(planGlobalGuid);
		config.setPlanGuid(planGlobalGuid + "-plan");
		config.setD2dOrRPSDestType(true);
		config.setDisablePlan(paused);
		config.setBackupStartTime(startTime);
		BackupSchedule hourly = new BackupSchedule();
		hourly.setEnabled(true);
		hourly.setInterval(1);
		hourly.setIntervalUnit(BackupSchedule.HOUR);
		config.setIncrementalBackupSchedule(hourly);
		List<CIFSNode> list = new ArrayList<CIFSNode>();
		for (CIFSNode node : nodes) {
			list.add(node);
		}
		config.setCIFSNodeList(list);
		File file = new File(data, "Configuration/CIFS/Backup_" + planGlobalGuid + ".xml");
		file.getParentFile().mkdirs();
		JAXB.marshal(config, file);
		return config;
	}

	public static CIFSNode node(TemporaryFolder folder, String name) throws Exception {
		CIFSNode node = new CIFSNode();
		node.setNodeUUID(name + "-" + System.nanoTime());
		node.setPath(folder.newFolder(name).getPath());
		node.setDestination(new File(folder.getRoot(), name + "-dest").getPath());
		return node;
	}

	static boolean hasSession(CIFSNode node) {
		return new File(node.getDestination(), "S0000000001").isDirectory();
	}

	@Test
	public void resumedPlanBacksUpEachNodeWhenItsTriggerFires() throws Exception {
		CIFSNode share1 = node(folder, "share1");
		CIFSNode share2 = node(folder, "share2");
		CIFSNode pausedShare = node(folder, "share3");
		long start = System.currentTimeMillis() + 2000;
		savePlan(data, "plan1", start, false, share1, share2);
		savePlan(data, "plan2", start, true, pausedShare);

		FlashServiceStarter.start(data.getPath());

		JobMonitor last1 = null;
		JobMonitor last2 = null;
		for (int i = 0; i < 100 && (last1 == null || last2 == null); i++) {
			Thread.sleep(100);
			last1 = JobMonitorService.getInstance().getLastJobMonitor(share1.getNodeUUID(), "91");
			last2 = JobMonitorService.getInstance().getLastJobMonitor(share2.getNodeUUID(), "91");
		}
		assertNotNull(last1);
		assertNotNull(last2);
		assertEquals(10L, last1.getJobStatus());
		assertEquals(32L, last2.getJobPhase());
		assertTrue(hasSession(share1));
		assertTrue(hasSession(share2));
		assertTrue(JobMonitorService.getInstance().getJobMonitorsOfNode(share1.getNodeUUID()).isEmpty());
		assertTrue(!hasSession(pausedShare));
	}

	@Test
	public void savedJobResumesWithItsPlanAndRuns() throws Exception {
		CIFSNode share = node(folder, "share");
		savePlan(data, "resumed", System.currentTimeMillis() + 3600 * 1000L, false, share);
		FlashServiceStarter.start(data.getPath());
		CIFSBackupJob inFlight = new CIFSBackupJob();
		inFlight.setPlanGlobalGuid("resumed");
		inFlight.setNodeUUID(share.getNodeUUID());
		inFlight.setNodeName(share.getPath());
		inFlight.setJobName("IncrementalBackupJob");
		inFlight.setBackupType(1);
		inFlight.setScheduledTime(123456789L);
		String file = new File(data, "job.xml").getPath();
		inFlight.serializeToDisk(file);

		CIFSBackupJob resumed = new CIFSBackupJob();
		resumed.resumeSerialization(file);
		assertEquals(share.getNodeUUID(), resumed.getSingleNodeConfig().getCIFSNodeList().get(0).getNodeUUID());
		assertEquals(123456789L, resumed.getScheduledTime());
		resumed.initShrmemid();
		resumed.doJob();
		JobMonitor last = null;
		for (int i = 0; i < 100 && last == null; i++) {
			Thread.sleep(100);
			last = JobMonitorService.getInstance().getLastJobMonitor(share.getNodeUUID(), "91");
		}
		assertNotNull(last);
		assertEquals(1L, last.getJobMethod());
		assertTrue(hasSession(share));
	}
}
