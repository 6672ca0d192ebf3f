/*
 * Drives the file-share backup job queue through CIFS jobs wrapped in queue tasks. job() builds a
 * job for one node and data store; task() gives it a Quartz context that carries a backupType in
 * the job data and a priority on the trigger. running() builds tasks that block on a shared latch,
 * so that filling the running places keeps later tasks waiting, and the latch is released after
 * each test so their threads end. The waiting-queue helpers find tasks by identification, which is
 * the node UUID, and read the backupType back out of the task's context.
 */
package com.ca.arcflash.webservice.jobqueue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.JAXB;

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
import com.ca.arcflash.webservice.data.vsphere.BackupVM;
import com.ca.arcflash.webservice.data.vsphere.VMBackupConfiguration;
import com.ca.arcflash.webservice.edge.d2dreg.EdgeRegInfo;
import com.ca.arcflash.webservice.scheduler.extend.CIFSBackupJob;
import com.ca.arcflash.webservice.scheduler.extend.ExtendLocalJobQueueTask;
import com.ca.arcflash.webservice.service.extend.CIFSBackupService;
import com.ca.arcflash.webservice.toedge.EdgeConsole;
import com.ca.arcflash.webservice.toedge.WebServiceFactory;

/**
 * The file-share backup queue: its running places held, a task of a node already waiting is
 * updated instead of queued twice, waiting tasks are removed by node or data store, and the
 * waiting jobs are saved to and loaded from the data folder.
 */
public class ExtendBackUpJobQueueTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Shared by every blocking task in a test and counted down once after it, which frees them
	 * all.
	 */
	private final CountDownLatch release = new CountDownLatch(1);

	@After
	public void releaseRunning() {
		release.countDown();
	}

	/**
	 * The node UUID becomes the task identification that the helpers and removeWaitingJob match
	 * on. The data store set through the RPS setting is what removal by data store matches.
	 */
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

	/**
	 * Scheduler and calendar are null in the context; only the job detail, the trigger priority
	 * and the job itself are read by these tests.
	 */
	private static ExtendLocalJobQueueTask<CIFSBackupJob> task(CIFSBackupJob job, int backupType, int priority) {
		ExtendLocalJobQueueTask<CIFSBackupJob> task = new ExtendLocalJobQueueTask<CIFSBackupJob>(job, false, false);
		JobDetail detail = JobBuilder.newJob(CIFSBackupJob.class).usingJobData("backupType", backupType).build();
		SimpleTriggerImpl trigger = new SimpleTriggerImpl();
		trigger.setPriority(priority);
		task.setContext(new JobExecutionContextImpl(null,
				new TriggerFiredBundle(detail, trigger, null, false, new Date(), null, null, null), job));
		return task;
	}

	/**
	 * A task that holds its running place until the test ends.
	 */
	private ExtendLocalJobQueueTask<CIFSBackupJob> running(String nodeUUID) {
		// Overrides only executeTask, so the task still has a job and identification but keeps its
		// thread until the latch opens.
		return new ExtendLocalJobQueueTask<CIFSBackupJob>(job(nodeUUID, "DS-0"), false, false) {
			@Override
			public void executeTask() {
				try {
					release.await();
				} catch (InterruptedException e) {
					// Restores the interrupt flag so the pool thread can see it was interrupted.
					Thread.currentThread().interrupt();
				}
			}
		};
	}

	/**
	 * Counts entries rather than testing presence, so a task that was queued twice shows up as 2.
	 */
	private static int waiting(ExtendBackUpJobQueue<CIFSBackupJob> queue, String nodeUUID) {
		int count = 0;
		for (Runnable runnable : queue.getQueuesForReadOnly()) {
			count += ((LocalJobQueueTask<?>) runnable).getTaskIndentification().equals(nodeUUID) ? 1 : 0;
		}
		return count;
	}

	private static int waitingBackupType(ExtendBackUpJobQueue<CIFSBackupJob> queue, String nodeUUID) {
		for (Runnable runnable : queue.getQueuesForReadOnly()) {
			LocalJobQueueTask<?> task = (LocalJobQueueTask<?>) runnable;
			if (task.getTaskIndentification().equals(nodeUUID)) {
				// Returns the first match; -1 means the node has no waiting task.
				return task.getContext().getJobDetail().getJobDataMap().getInt("backupType");
			}
		}
		return -1;
	}

	@SuppressWarnings("unchecked")
	@Test
	public void waitingTasksAreUpdatedRemovedSavedAndLoaded() throws Exception {
		File data = folder.newFolder("data");
		// The service writes its queue file under this data folder, which is where the check
		// further down looks for it.
		FlashServiceStarter.start(data.getPath());
		ExtendBackUpJobQueue<CIFSBackupJob> queue = (ExtendBackUpJobQueue<CIFSBackupJob>) CIFSBackupService
				.getInstance().getJobQueue();
		// Fills every running place, so each task added below stays in the waiting queue.
		for (int i = 0; i < ExtendBackUpJobQueue.DEFAULT_MAX_JOB_LIMIT; i++) {
			queue.addJobToWaitingQueue(running("running-" + i));
		}

		// Four submissions for node-a. After equal priority 5 the waiting type is 2, a priority 1
		// task leaves it at 2, and a priority 9 task sets it to 1; the node is never counted
		// twice.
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
		// node-a once, plus node-b, node-c and node-d.
		assertEquals(4, queue.getQueuesForReadOnly().size());

		// Only the waiting jobs are checked against the load; the blocking running tasks are not
		// among them.
		queue.saveToFile();
		assertTrue(new File(data, "Configuration/CIFSBackupJobQueue.xml").isFile());
		List<String> saved = new ArrayList<String>();
		for (CIFSBackupJob job : queue.loadFromFile()) {
			saved.add(job.getJobIndentification());
		}
		// The load order is not asserted, so the identifications are sorted before comparing.
		saved.sort(null);
		assertEquals(Arrays.asList("node-a", "node-b", "node-c", "node-d"), saved);

		queue.removeWaitingJob("node-b");
		// DS-2 holds node-c and node-d, so only node-a remains, still with backupType 1.
		queue.removeWaitingJobByDatastoreUUID("DS-2");
		assertEquals(1, queue.getQueuesForReadOnly().size());
		assertEquals(1, waitingBackupType(queue, "node-a"));
	}

	/**
	 * A queue whose limit grows past its pool's size, and the same job submitted by two threads
	 * at once: the first one's search is held until the second submission is done.
	 */
	@Test
	public void growingLimitTakesTasksAndSameJobSubmittedAtOnceWaitsOnce() throws Exception {
		FlashServiceStarter.start(folder.newFolder("data").getPath());
		// A pool of size 1 with a job limit of 2, so the second running task is taken even though
		// it is beyond the pool size.
		final ExtendBackUpJobQueue<CIFSBackupJob> queue = new ExtendBackUpJobQueue<CIFSBackupJob>(1, "growing") {
			@Override
			protected int getMaxJobCount() {
				return 2;
			}
		};
		try {
			// The first submission is asserted to return 0.
			assertEquals(0, queue.addJobToWaitingQueue(running("running-0")));
			queue.addJobToWaitingQueue(running("running-1"));
			// node-a waits because both places are now held, which gives the duplicate search an
			// entry to compare against.
			queue.addJobToWaitingQueue(task(job("node-a", "DS-1"), 1, 5));

			final CountDownLatch searching = new CountDownLatch(1);
			final CountDownLatch secondDone = new CountDownLatch(1);
			// Its duplicate check signals that the search has started, then waits for the second
			// submission to finish. The one-second bound lets it continue even if the second
			// submission never finishes.
			final ExtendLocalJobQueueTask<CIFSBackupJob> first = new ExtendLocalJobQueueTask<CIFSBackupJob>(
					job("node-x", "DS-1"), false, false) {
				@Override
				public boolean isSameWith(LocalJobQueueTask<CIFSBackupJob> task) {
					searching.countDown();
					try {
						secondDone.await(1, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					return super.isSameWith(task);
				}
			};
			// Takes a fresh task's context, so both node-x submissions carry the same backupType
			// and priority.
			first.setContext(task(job("node-x", "DS-1"), 1, 5).getContext());
			Thread submitFirst = new Thread(() -> queue.addJobToWaitingQueue(first));
			submitFirst.start();
			// Ensures the second submission starts only while the first is inside its search.
			searching.await();
			Thread submitSecond = new Thread(() -> {
				queue.addJobToWaitingQueue(task(job("node-x", "DS-1"), 1, 5));
				secondDone.countDown();
			});
			submitSecond.start();
			submitFirst.join();
			submitSecond.join();
			// Whatever the interleaving, node-x may wait only once.
			assertEquals(1, waiting(queue, "node-x"));
		} finally {
			// In finally so the queue's threads are stopped even when an assertion fails.
			queue.destroy();
		}
	}

	/**
	 * With the console connected, the jobs waiting at the RPS are reported with the local ones;
	 * once the queue drained, saving it leaves no job to load.
	 */
	@Test
	public void rpsWaitingJobsAreReportedAndDrainedQueueSavesNoJob() throws Exception {
		File data = folder.newFolder("data");
		FlashServiceStarter.start(data.getPath());
		EdgeRegInfo reg = new EdgeRegInfo();
		// The host and port in this WSDL must match the console registered below, which is where
		// status reports go.
		reg.setEdgeWSDL("http://queue-console.test:8015/services/EdgeService?wsdl");
		reg.setEdgeUUID("agent-at-console");
		// Written into the started service's configuration folder, so the queue sees the agent as
		// managed by this console.
		JAXB.marshal(reg, new File(data, "Configuration/EdgeRegistration_vShpereManager.xml"));
		EdgeConsole console = new EdgeConsole("agent-at-console");
		WebServiceFactory.addConsole("queue-console.test", 8015, console);
		ExtendBackUpJobQueue<CIFSBackupJob> queue = new ExtendBackUpJobQueue<CIFSBackupJob>(1, "DrainedJobQueue",
				CIFSBackupJob.class);
		try {
			queue.addJobToWaitingQueue(running("running-0"));
			queue.addJobToWaitingQueue(task(job("node-a", "DS-1"), 1, 5));
			VMBackupConfiguration atRps = new VMBackupConfiguration();
			atRps.setBackupVM(new BackupVM());
			atRps.getBackupVM().setVmName("web-01");
			// Placed straight into the queue's map of jobs waiting at the RPS, without a real RPS.
			queue.jobsWaitingAtRPS.put("vm-at-rps", atRps);
			// Runs one status sync on this thread, so the report is present when the assertion
			// reads it.
			queue.new SyncStatusTask().run();
			assertEquals("vm-at-rps", console.getJobReports().get(0).getVmInstanceUUID());

			queue.saveToFile();
			// Only node-a is saved; the running task is not counted.
			assertEquals(1, queue.loadFromFile().size());
			queue.removeWaitingJob("node-a");
			queue.saveToFile();
			// After the last waiting job is removed, saving leaves nothing to load.
			assertTrue(queue.loadFromFile().isEmpty());
		} finally {
			queue.destroy();
			// Unregistered so the console does not receive reports in other tests.
			WebServiceFactory.removeConsole("queue-console.test", 8015);
		}
	}
}
