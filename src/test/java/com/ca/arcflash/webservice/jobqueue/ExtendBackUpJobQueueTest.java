package com.ca.arcflash.webservice.jobqueue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.impl.JobExecutionContextImpl;
import org.quartz.impl.triggers.SimpleTriggerImpl;
import org.quartz.spi.TriggerFiredBundle;

import com.ca.arcflash.webservice.FlashServiceStarter;
import com.ca.arcflash.webservice.data.backup.BackupRPSDestSetting;
import com.ca.arcflash.webservice.data.backup.extend.CIFSBackupConfig;
import com.ca.arcflash.webservice.data.backup.extend.CIFSNode;
import com.ca.arcflash.webservice.scheduler.extend.CIFSBackupJob;
import com.ca.arcflash.webservice.scheduler.extend.ExtendLocalJobQueueTask;
import com.ca.arcflash.webservice.service.extend.CIFSBackupService;

/**
 * The file-share backup queue: its running places held, a task of a node already waiting is
 * updated instead of queued twice, waiting tasks are removed by node or data store, and the
 * waiting jobs are saved to and loaded from the data folder.
 */
public class ExtendBackUpJobQueueTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final CountDownLatch release = new CountDownLatch(1);

	@After
	public void releaseRunning() {
		release.countDown();
	}

	private static CIFSBackupJob job(String nodeUUID, String dataStoreUUID) {
		CIFSNode node = new CIFSNode();
		node.setNodeUUID(nodeUUID);
		List<CIFSNode> nodes = new ArrayList<CIFSNode>();
		nodes.add(node);
		CIFSBackupConfig config = new CIFSBackupConfig();
		config.setPlanGlobalGuid("queued-plan");
		config.setCIFSNodeList(nodes);
		CIFSBackupJob job = new CIFSBackupJob();
		job.setNodeUUID(nodeUUID);
		job.setSingleNodeConfig(config);
		BackupRPSDestSetting setting = new BackupRPSDestSetting();
		setting.setRPSDataStore(dataStoreUUID);
		setting.setRPSDataStoreDisplayName("store " + dataStoreUUID);
		job.updateRPSInfo(setting);
		return job;
	}

	private static ExtendLocalJobQueueTask<CIFSBackupJob> task(CIFSBackupJob job, int backupType, int priority) {
		ExtendLocalJobQueueTask<CIFSBackupJob> task = new ExtendLocalJobQueueTask<CIFSBackupJob>(job, false, false);
		JobDetail detail = JobBuilder.newJob(CIFSBackupJob.class).usingJobData("backupType", backupType).build();
		SimpleTriggerImpl trigger = new SimpleTriggerImpl();
		trigger.setPriority(priority);
		task.setContext(new JobExecutionContextImpl(null,
				new TriggerFiredBundle(detail, trigger, null, false, new Date(), null, null, null), job));
		return task;
	}

	private static int waitingBackupType(ExtendBackUpJobQueue<CIFSBackupJob> queue, String nodeUUID) {
		for (Runnable runnable : queue.getQueuesForReadOnly()) {
			LocalJobQueueTask<?> task = (LocalJobQueueTask<?>) runnable;
			if (task.getTaskIndentification().equals(nodeUUID)) {
				return task.getContext().getJobDetail().getJobDataMap().getInt("backupType");
			}
		}
		return -1;
	}

	@SuppressWarnings("unchecked")
	@Test
	public void waitingTasksAreUpdatedRemovedSavedAndLoaded() throws Exception {
		File data = folder.newFolder("data");
		FlashServiceStarter.start(data.getPath());
		ExtendBackUpJobQueue<CIFSBackupJob> queue = (ExtendBackUpJobQueue<CIFSBackupJob>) CIFSBackupService
				.getInstance().getJobQueue();
		for (int i = 0; i < ExtendBackUpJobQueue.DEFAULT_MAX_JOB_LIMIT; i++) {
			queue.addJobToWaitingQueue(new ExtendLocalJobQueueTask<CIFSBackupJob>(job("running-" + i, "DS-0"), false,
					false) {
				@Override
				public void executeTask() {
					try {
						release.await();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			});
		}

		queue.addJobToWaitingQueue(task(job("node-a", "DS-1"), 1, 5));
		queue.addJobToWaitingQueue(task(job("node-a", "DS-1"), 2, 5));
		assertEquals(2, waitingBackupType(queue, "node-a"));
		queue.addJobToWaitingQueue(task(job("node-a", "DS-1"), 0, 1));
		assertEquals(2, waitingBackupType(queue, "node-a"));
		queue.addJobToWaitingQueue(task(job("node-a", "DS-1"), 1, 9));
		assertEquals(1, waitingBackupType(queue, "node-a"));
		queue.addJobToWaitingQueue(task(job("node-b", "DS-1"), 1, 5));
		queue.addJobToWaitingQueue(task(job("node-c", "DS-2"), 1, 5));
		queue.addJobToWaitingQueue(task(job("node-d", "DS-2"), 1, 5));
		assertEquals(4, queue.getQueuesForReadOnly().size());

		queue.saveToFile();
		assertTrue(new File(data, "Configuration/CIFSBackupJobQueue.xml").isFile());
		List<String> saved = new ArrayList<String>();
		for (CIFSBackupJob job : queue.loadFromFile()) {
			saved.add(job.getJobIndentification());
		}
		saved.sort(null);
		assertEquals(Arrays.asList("node-a", "node-b", "node-c", "node-d"), saved);

		queue.removeWaitingJob("node-b");
		queue.removeWaitingJobByDatastoreUUID("DS-2");
		assertEquals(1, queue.getQueuesForReadOnly().size());
		assertEquals(1, waitingBackupType(queue, "node-a"));
	}
}
