/*
 * Checks that an assured recovery run script written before the service starts is still followed
 * and closed after the start. Job 500's script is marshalled into the data folder first, and then
 * the service is started. A triggered full backup produces session S0000000001, and startInstantVM
 * runs on its own thread against that script. The test then takes the monitor kept for the job
 * UUID and polls until the phase advances, the script is deleted, and status 1 reaches the job
 * history and the session properties.
 */
package com.ca.arcflash.webservice.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.bind.JAXB;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quartz.JobKey;

import com.ca.arcflash.instantvm.InstantVMConfig;
import com.ca.arcflash.instantvm.InstantVMNode;
import com.ca.arcflash.instantvm.SessionInfo;
import com.ca.arcflash.instantvm.TestMethod;
import com.ca.arcflash.webservice.FlashServiceStarter;
import com.ca.arcflash.webservice.data.AssuredRecoveryJobMonitor;
import com.ca.arcflash.webservice.data.backup.BackupConfiguration;
import com.ca.arcflash.webservice.jni.NativeFacadeImpl;
import com.ca.arcflash.webservice.scheduler.BackupScheduleTest;

/**
 * The service restarts while an assured recovery test runs: the instant VM goes on, and the run
 * script the job left is picked up by the monitor, which closes the job when the test ends.
 */
public class AssuredRecoveryRestartTest {
	/**
	 * The run script's file name and the monitor lookup both use this same string, so the two must
	 * stay identical.
	 */
	private static final String JOB = "0C0FFEE0-0000-4000-8000-000000000001";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void runScriptLeftBeforeTheRestartIsMonitoredAndClosed() throws Exception {
		// The backup configuration below points its destination at dest, so the backup triggered
		// after the start writes its session there.
		File data = folder.newFolder("data");
		File dest = folder.newFolder("dest");
		BackupScheduleTest.saveConfiguration(new BackupConfiguration(),
				new File(data, "Configuration/BackupConfiguration.xml"), dest.getPath());
		InstantVMConfig config = new InstantVMConfig();
		config.setIVMJobUUID(JOB);
		// Job id 500 and job type 62 are repeated in the startInstantVM call and in the expected
		// history row, so all of them must change together.
		config.setJobID(500);
		config.setJobType(62);
		config.setVmConfigPath(folder.newFolder("vm").getPath());
		InstantVMNode node = new InstantVMNode();
		node.setNodeUUID("NODE-RS");
		node.setNodeName("node-rs");
		SessionInfo session = new SessionInfo();
		session.setBackupDestination(dest.getPath());
		session.setSessionNum("S0000000001");
		node.setSessionInfo(session);
		node.getTestMethods().add(new TestMethod());
		config.getInstantVMNodes().add(node);
		File script = new File(data, "Configuration\\AssuredRecovery\\" + JOB + ".xml");
		// The script is marshalled before FlashServiceStarter.start, so it already exists when the
		// service comes up.
		JAXB.marshal(config, script);

		FlashServiceStarter.start(data.getPath());
		// The triggered backup creates S0000000001 under dest; its session.properties is awaited
		// here and read again at the end for arJobID.
		BaseService.getScheduler().triggerJob(new JobKey("FullBackupJob"));
		assertTrue(waitFor(() -> new File(dest, "S0000000001/session.properties").isFile()));
		// This is set before the thread starts, so the run below picks up the setting; false
		// leaves the instant VM run unfailed.
		NativeFacadeImpl.setInstantVMRun(500, false, 0);
		// It runs on its own thread so the test thread can poll the monitor while the run goes on.
		new Thread(() -> new NativeFacadeImpl().startInstantVM(script.getPath(), 0, "NODE-RS", "node-rs",
				"S0000000001", 62, 500, 0)).start();

		// No wait comes before this lookup, so the test needs the monitor for the script's job
		// UUID to exist by then.
		AssuredRecoveryJobMonitor monitor = AssuredRecoveryService.getInstance().getAssuredRecoveryJobMonitor(JOB);
		assertNotNull(monitor);
		assertEquals(500, monitor.getJobId());
		assertTrue(waitFor(() -> monitor.getJobPhase() > 0));
		assertTrue(waitFor(() -> !script.exists()));
		// Status 1 is the value the history row records as status=1.
		assertEquals(1, monitor.getJobStatus());
		assertTrue(read(new File(data, "Logs/JobHistory.log")).contains("jobID=500 status=1"));
		assertTrue(read(new File(dest, "S0000000001/session.properties")).contains("arJobID=500"));
	}

	/**
	 * Reads the whole file as UTF-8; a missing file throws instead of giving empty text.
	 */
	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Polls up to 100 times, 100 ms apart (about 10 s); returns true at the first true result and
	 * false after the last try. Exceptions from the condition propagate.
	 */
	static boolean waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100; i++) {
			if (condition.call()) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}
}
