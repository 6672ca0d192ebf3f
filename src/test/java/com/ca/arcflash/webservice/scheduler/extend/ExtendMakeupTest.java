/*
 * Tests how missed backups are made up. Before each test both the CIFS and the Office 365
 * schedulers are cleared, and two hourly plans are saved whose start lies 90 minutes in the past.
 * The first two tests start the service on the data folder. They judge the outcome by job
 * monitors, session folders under each destination, and messages in the activity log. The last
 * test calls CIFSMakeupProcessor.triggerMakeup directly against a paused trigger. Its doMakeup
 * override records the names of the triggers it is given instead of running backups.
 */
package com.ca.arcflash.webservice.scheduler.extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.xml.bind.JAXB;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.matchers.GroupMatcher;
import org.quartz.impl.triggers.AbstractTrigger;

import com.ca.arcflash.webservice.FlashServiceStarter;
import com.ca.arcflash.webservice.data.JobMonitor;
import com.ca.arcflash.webservice.data.backup.BackupConfiguration;
import com.ca.arcflash.webservice.data.backup.RetryPolicy;
import com.ca.arcflash.webservice.data.backup.extend.CIFSNode;
import com.ca.arcflash.webservice.data.backup.extend.Office365Node;
import com.ca.arcflash.webservice.service.JobMonitorService;
import com.ca.arcflash.webservice.service.extend.CIFSBackupService;
import com.ca.arcflash.webservice.service.extend.Office365BackupService;
import com.ca.arcflash.webservice.service.internal.backup.AbstractBackupParameter;
import com.ca.arcflash.webservice.service.internal.backup.CIFSBackupParameter;

/**
 * Plans whose hourly backup last fell due while the service was down, 30 minutes before it
 * starts.
 */
public class ExtendMakeupTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File data;
	private CIFSNode share;
	private CIFSNode share2;
	private Office365Node account;

	@Before
	public void savePlans() throws Exception {
		CIFSBackupService.getInstance().getBackupSchedule().clear();
		Office365BackupService.getInstance().getBackupSchedule().clear();
		data = folder.newFolder("data");
		// Hourly fires from 90 minutes ago fall at -90 and -30 minutes, so the latest missed one
		// is 30 minutes back and the next is 30 minutes ahead.
		long start = System.currentTimeMillis() - 90 * 60 * 1000L;
		share = CIFSBackupJobTest.node(folder, "share");
		share2 = CIFSBackupJobTest.node(folder, "share2");
		// The file-share plan covers two shares, so one makeup has to reach both of them.
		CIFSBackupJobTest.savePlan(data, "missed-share", start, false, share, share2);
		account = Office365BackupJobTest.node(folder, "bob@tenant.test", false);
		Office365BackupJobTest.savePlan(data, "missed-mail", start, account);
		// the destinations that saving the plans made
		new File(share.getDestination()).mkdirs();
		new File(share2.getDestination()).mkdirs();
		new File(account.getDestination()).mkdirs();
	}

	private String activityLog() throws Exception {
		File log = new File(data, "Logs/ActivityLog.log");
		// An absent log yields an empty string, so the contains and split checks fail or count
		// zero instead of throwing.
		return log.isFile() ? new String(Files.readAllBytes(log.toPath())) : "";
	}

	private static void waitForResume() throws InterruptedException {
		// Only threads that already exist and carry the resume prefix are joined, each for at most
		// 10 s.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("Restart-Resume-Thread")) {
				thread.join(10000);
			}
		}
	}

	@Test
	public void startMakesUpTheMissedBackupOfEachPlanOnce() throws Exception {
		FlashServiceStarter.start(data.getPath());

		JobMonitor shareJob = null;
		JobMonitor mailJob = null;
		// Polls about 10 s for the last monitor of the share under "91" and of the mailbox under
		// "90".
		for (int i = 0; i < 100 && (shareJob == null || mailJob == null); i++) {
			Thread.sleep(100);
			shareJob = JobMonitorService.getInstance().getLastJobMonitor(share.getNodeUUID(), "91");
			mailJob = JobMonitorService.getInstance().getLastJobMonitor(account.getNodeUUID(), "90");
		}
		assertNotNull(shareJob);
		assertNotNull(mailJob);
		assertEquals(1L, shareJob.getJobMethod());
		assertEquals(10L, mailJob.getJobStatus());
		assertTrue(new File(share.getDestination(), "S0000000001").isDirectory());
		assertTrue(new File(account.getDestination(), "S0000000001").isDirectory());
		// one makeup of the two-share plan backs up each share once
		Thread.sleep(1000);
		assertTrue(new File(share2.getDestination(), "S0000000001").isDirectory());
		assertFalse(new File(share.getDestination(), "S0000000002").exists());
		assertFalse(new File(share2.getDestination(), "S0000000002").exists());
		String log = activityLog();
		// The limit -1 keeps trailing empty pieces, so the number of pieces minus one is the
		// number of matches. A log with the phrase twice splits into 3 pieces, giving 2, one for
		// each plan.
		assertEquals(2, log.split("The missed backup \\(", -1).length - 1);
	}

	@Test
	public void disabledPolicyMakesUpNothing() throws Exception {
		RetryPolicy policy = new RetryPolicy();
		policy.setMissedEnabled(false);
		new File(data, "Configuration").mkdirs();
		// The policy file is written before the start, so the service reads makeup as off when it
		// resumes the plans.
		JAXB.marshal(policy, new File(data, "Configuration/RetryPolicy_Backup.xml"));

		FlashServiceStarter.start(data.getPath());
		waitForResume();
		// The extra second gives any makeup that wrongly ran time to create a session folder
		// before the absence checks.
		Thread.sleep(1000);

		assertTrue(activityLog().contains("The missed backup is not made up, because making up missed backups is off."));
		assertFalse(new File(share.getDestination(), "S0000000001").exists());
		assertFalse(new File(account.getDestination(), "S0000000001").exists());
	}

	private static Trigger once(String name, String group, JobDetail job, long start) {
		// Builds a one-shot trigger in the given group, with priority 150, starting at the given
		// time. Once it has fired it has no next fire time.
		return TriggerBuilder.newTrigger().withIdentity(name, group).forJob(job).withPriority(150)
				.startAt(new Date(start)).build();
	}

	/**
	 * A daily period with no backup, whose incremental trigger (paused, so it does not fire here)
	 * fired within it and has no fire left: the period is made up.
	 */
	@Test
	public void periodMakeupOfATriggerWithNoFireLeftRuns() throws Exception {
		long now = System.currentTimeMillis();
		long minute = 60 * 1000L;
		Scheduler scheduler = CIFSBackupService.getInstance().getBackupSchedule();
		String group = CIFSBackupService.getInstance().getIncBackupTriggerGroupName("period-plan");
		// Pausing the plan's incremental trigger group keeps the trigger added below from firing
		// while the test inspects it.
		scheduler.pauseTriggers(GroupMatcher.triggerGroupEquals(group));
		// storeDurably lets the job be stored on its own before any trigger points at it.
		JobDetail job = JobBuilder.newJob(CIFSBackupJob.class)
				.withIdentity("IncrementalBackupJob", "BackupJobGroup_period-plan").storeDurably().build();
		scheduler.addJob(job, false);
		// The trigger fired 30 minutes ago, inside the range below, and as a one-shot it has no
		// fire left.
		scheduler.scheduleJob(once("latest", group, job, now - 30 * minute));

		final List<String> madeUp = new ArrayList<String>();
		// The override only records the trigger name, so triggerMakeup's choice is seen without
		// starting a backup.
		CIFSMakeupProcessor processor = new CIFSMakeupProcessor() {
			@Override
			public void doMakeup(AbstractBackupParameter parameter, StringBuilder name, AbstractTrigger trigger,
					int periodFlag) {
				madeUp.add(trigger.getKey().getName());
			}
		};
		BackupConfiguration config = new BackupConfiguration();
		config.setPlanGUID("period-plan");
		CIFSBackupParameter parameter = new CIFSBackupParameter(CIFSBackupService.getInstance(), config, null);
		// The range runs from two hours before now to two hours after, and covers the -30 minute
		// fire. The date passed with it is three hours back, before that fire.
		Date[] range = { new Date(now - 120 * minute), new Date(now + 120 * minute) };
		// With period flag 1, triggerMakeup must return true and hand exactly the trigger named
		// latest to doMakeup.
		assertTrue(processor.triggerMakeup(parameter, new Date(now - 180 * minute), range, 1));
		assertEquals(Arrays.asList("latest"), madeUp);
	}
}
