/*
 * Tests the throttle jobs that the service builds from a plan's advanced schedule. The first test
 * checks that each job pushes its plan's per-minute limit to the running jobs of that plan's
 * nodes. The second checks that the job is deleted once the plan is saved without the schedule.
 * Each test writes plan XML into a temporary data folder using the helpers of CIFSBackupJobTest
 * and Office365BackupJobTest, adds a throttle schedule with throttleToday, and rewrites the file.
 * It then starts the service on that folder. Results are read from the throttle values
 * NativeFacadeImpl records per job id, and from the quartz "other" scheduler of CIFSBackupService.
 */
package com.ca.arcflash.webservice.scheduler.extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import javax.xml.bind.JAXB;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quartz.JobKey;
import org.quartz.Scheduler;

import com.ca.arcflash.webservice.FlashServiceStarter;
import com.ca.arcflash.webservice.data.AdvanceSchedule;
import com.ca.arcflash.webservice.data.DailyScheduleDetailItem;
import com.ca.arcflash.webservice.data.DayTime;
import com.ca.arcflash.webservice.data.ThrottleItem;
import com.ca.arcflash.webservice.data.backup.extend.BaseBackupConfig;
import com.ca.arcflash.webservice.data.backup.extend.CIFSBackupConfig;
import com.ca.arcflash.webservice.data.backup.extend.CIFSNode;
import com.ca.arcflash.webservice.data.backup.extend.Office365BackupConfig;
import com.ca.arcflash.webservice.data.backup.extend.Office365Node;
import com.ca.arcflash.webservice.jni.NativeFacadeImpl;
import com.ca.arcflash.webservice.service.JobMonitorService;
import com.ca.arcflash.webservice.service.extend.CIFSBackupService;

public class ExtendBackupThrottleJobTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * An advanced schedule that starts tomorrow and limits every job of today to the value.
	 */
	private static void throttleToday(BaseBackupConfig config, long kbPerMinute) {
		ThrottleItem item = new ThrottleItem();
		// The item spans the whole day, from BEGINNING_OF_DAY to END_OF_DAY, so any moment of the
		// test run falls inside it.
		item.setStartTime(DayTime.BEGINNING_OF_DAY);
		item.setEndTime(DayTime.END_OF_DAY);
		item.setThrottleValue(kbPerMinute);
		DailyScheduleDetailItem today = new DailyScheduleDetailItem();
		// Only the current day of the week gets an item, so the limit holds only for jobs that run
		// on the same calendar day as the test.
		today.setDayofWeek(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
		today.setThrottleItems(new ArrayList<ThrottleItem>());
		today.getThrottleItems().add(item);
		AdvanceSchedule schedule = new AdvanceSchedule();
		// 24 * 3600 * 1000L is 86,400,000 ms, and the L keeps the product in long arithmetic.
		schedule.setScheduleStartTime(System.currentTimeMillis() + 24 * 3600 * 1000L);
		schedule.getDailyScheduleDetailItems().add(today);
		config.setBackupDataFormat(1);
		config.setAdvanceSchedule(schedule);
	}

	@Test
	public void throttleJobOfEachPlanLimitsTheRunningJobsOfItsNodes() throws Exception {
		File data = folder.newFolder("data");
		long tomorrow = System.currentTimeMillis() + 24 * 3600 * 1000L;
		CIFSNode share = CIFSBackupJobTest.node(folder, "share");
		CIFSBackupConfig cifs = CIFSBackupJobTest.savePlan(data, "throttled-share", tomorrow, false, share);
		throttleToday(cifs, 500);
		// savePlan already wrote the file before throttleToday ran, so the plan is written again
		// to put the throttle schedule on disk before the service reads it.
		JAXB.marshal(cifs, new File(data, "Configuration/CIFS/Backup_throttled-share.xml"));
		Office365Node account = Office365BackupJobTest.node(folder, "carol@tenant.test", false);
		Office365BackupConfig mail = Office365BackupJobTest.savePlan(data, "throttled-mail", tomorrow, account);
		throttleToday(mail, 700);
		JAXB.marshal(mail, new File(data, "Configuration/Office365/Backup_throttled-mail.xml"));
		// Creates a job monitor for each node, keyed by node UUID and job type code ("91" for the
		// share, "90" for the mailbox), with the ids whose throttle values the assertions read.
		JobMonitorService.getInstance().getJobMonitorByNodeUUIDInternal(share.getNodeUUID(), "91", 818181L);
		JobMonitorService.getInstance().getJobMonitorByNodeUUIDInternal(account.getNodeUUID(), "90", 828282L);

		FlashServiceStarter.start(data.getPath());

		// Polls up to 100 times at 100 ms, about 10 seconds, until both ids have a value; the
		// asserts run either way, so a timeout shows up as a null mismatch.
		for (int i = 0; i < 100 && (NativeFacadeImpl.getThrottling(818181L) == null
				|| NativeFacadeImpl.getThrottling(828282L) == null); i++) {
			Thread.sleep(100);
		}
		// Each id must get its own plan's limit, 500 for the share and 700 for the mailbox, which
		// shows the two plans' throttle jobs stay apart.
		assertEquals(Long.valueOf(500), NativeFacadeImpl.getThrottling(818181L));
		assertEquals(Long.valueOf(700), NativeFacadeImpl.getThrottling(828282L));
	}

	@Test
	public void throttleJobOfAPlanSavedWithoutItsThrottleScheduleIsRemoved() throws Exception {
		File data = folder.newFolder("data");
		CIFSBackupConfig cifs = CIFSBackupJobTest.savePlan(data, "unthrottled-share",
				System.currentTimeMillis() + 24 * 3600 * 1000L, false, CIFSBackupJobTest.node(folder, "share"));
		throttleToday(cifs, 500);
		File saved = new File(data, "Configuration/CIFS/Backup_unthrottled-share.xml");
		JAXB.marshal(cifs, saved);
		FlashServiceStarter.start(data.getPath());
		// Joins each resume thread for up to 10 s, so the plan schedules rebuilt at start exist
		// before the scheduler is checked.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("Restart-Resume-Thread")) {
				thread.join(10000);
			}
		}
		Scheduler other = CIFSBackupService.getInstance().getOtherScheduler();
		// The job key is the prefix plus the plan global guid, in the shared throttle job group.
		JobKey throttle = new JobKey("CIFSBackupThrottleJob_unthrottled-share", "BackupThrottleJobGroup");
		assertTrue(other.checkExists(throttle));

		// Removing the advanced schedule, saving again and resuming all plan schedules must delete
		// the throttle job that the start created.
		cifs.setAdvanceSchedule(null);
		JAXB.marshal(cifs, saved);
		CIFSBackupService.getInstance().resumeAllPlanSchedule();
		assertFalse(other.checkExists(throttle));
	}
}
