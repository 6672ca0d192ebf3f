/*
 * Starts the service on a temporary data folder holding a plan with catalog generation turned on,
 * and waits for the plan's first scheduled backup of the share node to record a job monitor. It
 * then asks CIFSCatalogService.needRun about several job sources. Only the source matching that
 * node, job type 91 and the recorded status is accepted. A source that differs in status, job type
 * or node is refused.
 */
package com.ca.arcflash.webservice.service.extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.xml.bind.JAXB;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ca.arcflash.webservice.FlashServiceStarter;
import com.ca.arcflash.webservice.data.JobMonitor;
import com.ca.arcflash.webservice.data.backup.extend.CIFSBackupConfig;
import com.ca.arcflash.webservice.data.backup.extend.CIFSNode;
import com.ca.arcflash.webservice.data.job.rps.JobDependencySource;
import com.ca.arcflash.webservice.scheduler.extend.CIFSBackupJobTest;
import com.ca.arcflash.webservice.service.JobMonitorService;

public class CIFSCatalogServiceTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Builds the job source that needRun judges: the node's UUID as client UUID, plus the given
	 * job type and status.
	 */
	private static JobDependencySource source(CIFSNode node, long jobType, long jobStatus) {
		JobDependencySource source = new JobDependencySource();
		source.setClientUUID(node.getNodeUUID());
		source.setJobType(jobType);
		source.setJobStatus(jobStatus);
		return source;
	}

	@Test
	public void aCatalogFollowsAFinishedFileShareBackupWhoseCatalogIsAvailable() throws Exception {
		File data = folder.newFolder("data");
		CIFSNode share = CIFSBackupJobTest.node(folder, "share");
		CIFSNode idle = CIFSBackupJobTest.node(folder, "idle");
		// A start time 1.5 seconds ahead lets the scheduled backup fire soon after the service
		// starts.
		CIFSBackupConfig plan = CIFSBackupJobTest.savePlan(data, "catalog", System.currentTimeMillis() + 1500, false,
				share);
		plan.setGenerateCatalog(true);
		// Writes the changed plan over the saved file before the start, so the catalog flag is in
		// what the service loads.
		JAXB.marshal(plan, new File(data, "Configuration/CIFS/Backup_catalog.xml"));
		FlashServiceStarter.start(data.getPath());
		JobMonitor last = null;
		// Polls up to 100 times at 100 ms, about ten seconds. If it times out, last stays null and
		// the next line throws.
		for (int i = 0; i < 100 && last == null; i++) {
			Thread.sleep(100);
			last = JobMonitorService.getInstance().getLastJobMonitor(share.getNodeUUID(), "91");
		}
		assertEquals(10L, last.getJobStatus());

		CIFSCatalogService catalogs = CIFSCatalogService.getInstance();
		assertTrue(catalogs.needRun(source(share, 91, last.getJobStatus())));
		assertFalse(catalogs.needRun(source(share, 91, 3)));
		assertFalse(catalogs.needRun(source(share, 90, 10)));
		assertFalse(catalogs.needRun(source(idle, 91, 10)));
	}
}
