/*
 * Tests the service start-up path for agent backups. Start reads the saved backup configuration
 * from the data folder and schedules the full, incremental and resync jobs, and each of these
 * writes a session recording its job method when triggered. An absent configuration schedules
 * nothing. saveConfiguration is shared with VSphereDiscoverVMJobTest, which uses it to write its
 * plans.
 */
package com.ca.arcflash.webservice.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.xml.bind.JAXB;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.matchers.GroupMatcher;

import com.ca.arcflash.webservice.FlashServiceStarter;
import com.ca.arcflash.webservice.data.backup.BackupConfiguration;
import com.ca.arcflash.webservice.data.backup.BackupSchedule;
import com.ca.arcflash.webservice.service.BaseService;

public class BackupScheduleTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void clearScheduler() throws Exception {
		// The scheduler is static and shared by all tests, so jobs left by an earlier test are
		// removed first.
		BaseService.getScheduler().clear();
	}

	/**
	 * Saves an agent backup configuration with its three schedules repeating hourly.
	 */
	public static <T extends BackupConfiguration> T saveConfiguration(T config, File file, String destination) {
		config.setDestination(destination);
		// The first run is set an hour ahead so that no trigger fires during a test, and runs come
		// only from triggerJob.
		config.setBackupStartTime(System.currentTimeMillis() + 3600 * 1000L);
		// One schedule object is set for all three job kinds.
		BackupSchedule hourly = new BackupSchedule();
		hourly.setEnabled(true);
		hourly.setInterval(1);
		hourly.setIntervalUnit(BackupSchedule.HOUR);
		config.setFullBackupSchedule(hourly);
		config.setIncrementalBackupSchedule(hourly);
		config.setResyncBackupSchedule(hourly);
		file.getParentFile().mkdirs();
		JAXB.marshal(config, file);
		return config;
	}

	@Test
	public void startSchedulesBackupsThatRunWithTheirJobMethod() throws Exception {
		File data = folder.newFolder("data");
		File dest = new File(folder.getRoot(), "dest");
		saveConfiguration(new BackupConfiguration(), new File(data, "Configuration/BackupConfiguration.xml"),
				dest.getPath());
		FlashServiceStarter.start(data.getPath());

		Scheduler scheduler = BaseService.getScheduler();
		String[] jobs = { "FullBackupJob", "IncrementalBackupJob", "ResyncBackupJob" };
		// The index is both the expected jobMethod and one less than the session number: the full
		// job makes S0000000001 with jobMethod=0, and the resync job makes S0000000003 with
		// jobMethod=2. Each session is awaited for up to 5 s.
		for (int method = 0; method < jobs.length; method++) {
			assertNotNull(scheduler.getJobDetail(new JobKey(jobs[method])));
			scheduler.triggerJob(new JobKey(jobs[method]));
			File session = new File(dest, String.format("S%010d/session.properties", method + 1));
			for (int i = 0; i < 50 && !session.isFile(); i++) {
				Thread.sleep(100);
			}
			assertTrue(new String(Files.readAllBytes(session.toPath())).contains("jobMethod=" + method));
		}
		File history = new File(data, "Logs/JobHistory.log");
		// The engine closes the job history after it records the session.
		for (int i = 0; i < 50 && Files.readAllLines(history.toPath()).size() < 3; i++) {
			Thread.sleep(100);
		}
		assertEquals(3, Files.readAllLines(history.toPath()).size());
	}

	@Test
	public void missingConfigurationSchedulesNothing() throws Exception {
		FlashServiceStarter.start(folder.newFolder("data").getPath());
		assertTrue(BaseService.getScheduler().getJobKeys(GroupMatcher.anyJobGroup()).isEmpty());
	}
}
