/*
 * Tests deployment, removal, scheduling and launching of assured recovery tasks on one service
 * started once for the class. Setup registers this server as peer recovery1, the agents agent1 and
 * agent-old, and an RPS. Tests save tasks built by task(), then check the node script under
 * Configuration\AssuredRecovery\Scheduled, the proxy configuration, the RPS registrations and the
 * Quartz job keyed by the upper-cased task UUID. Triggered or rescheduled jobs are followed into
 * the activity log, where they end at the failed licence check.
 */
package com.ca.arcflash.webservice.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.bind.JAXB;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quartz.JobKey;

import com.ca.arcflash.instantvm.HypervisorType;
import com.ca.arcflash.instantvm.PrecheckCriteria;
import com.ca.arcflash.instantvm.PrecheckResult;
import com.ca.arcflash.instantvm.SessionInfo;
import com.ca.arcflash.instantvm.TestMethod;
import com.ca.arcflash.instantvm.SARJobScript.AssuredRecoveryJobScript;
import com.ca.arcflash.instantvm.SARJobScript.AssuredRecoveryNode;
import com.ca.arcflash.instantvm.SARJobScript.AssuredRecoveryTestInfo;
import com.ca.arcflash.webservice.AgentPeer;
import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.FlashServiceStarter;
import com.ca.arcflash.webservice.WebServiceFactory;
import com.ca.arcflash.webservice.data.AdvanceSchedule;
import com.ca.arcflash.webservice.data.DailyScheduleDetailItem;
import com.ca.arcflash.webservice.data.DayTime;
import com.ca.arcflash.webservice.data.ScheduleDetailItem;
import com.ca.arcflash.webservice.data.ar.ArProxyConfiguration;
import com.ca.arcflash.webservice.data.backup.BackupConfiguration;
import com.ca.arcflash.webservice.data.job.rps.ArJobArg;
import com.ca.arcflash.webservice.data.restore.BackupD2D;
import com.ca.arcflash.webservice.edge.d2dreg.EdgeRegInfo;
import com.ca.arcflash.webservice.edge.data.policy.PolicyDeploymentError;
import com.ca.arcflash.webservice.scheduler.ArSchedulerManager;
import com.ca.arcflash.webservice.scheduler.BackupScheduleTest;
import com.ca.arcflash.webservice.service.rps.RPSServiceProxyManager;
import com.ca.arcflash.webservice.service.rps.RecoveryPointServer;

/**
 * Assured recovery on a recovery server that is also the agent its nodes back up with: the agent
 * peers answer with this program's own services. The service keeps the data folder of its first
 * start, so the tests of this class share one and use nodes and tasks of their own.
 */
public class AssuredRecoveryServiceTest {
	private static final String EDGE = "EDGE-1";
	/**
	 * Port of every node built by node() and of every agent peer registered here.
	 */
	private static final int PORT = 8014;

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static File data;
	private static File dest;
	/**
	 * Package-visible so the run tests can point it at their own folder before they build tasks.
	 */
	static File vmFolder;
	private static AssuredRecoveryService service;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("arcflash.host", "recovery1");
		data = folder.newFolder("data");
		dest = folder.newFolder("dest");
		vmFolder = folder.newFolder("vm");
		BackupScheduleTest.saveConfiguration(new BackupConfiguration(),
				new File(data, "Configuration/BackupConfiguration.xml"), dest.getPath());
		EdgeRegInfo reg = new EdgeRegInfo();
		reg.setEdgeUUID(EDGE);
		reg.setEdgeHostName("console1");
		// Written before the start so the service is registered to EDGE-1; a save under any other
		// edge UUID is refused in deployIsRefused.
		JAXB.marshal(reg, new File(data, "Configuration/EdgeRegistration_CentralManagement.xml"));
		FlashServiceStarter.start(data.getPath());
		service = AssuredRecoveryService.getInstance();
		WebServiceFactory.addPeer("recovery1", PORT, thisServer());
		WebServiceFactory.addPeer("agent1", PORT, new AgentPeer("admin", "secret", null, "6", "5"));
		// agent-old differs from agent1 only in its last version argument, 4 instead of 5;
		// deploying to it fails with ASSURED_RECOVERY_AGENT_VERSION_TOO_OLD.
		WebServiceFactory.addPeer("agent-old", PORT, new AgentPeer("admin", "secret", null, "6", "4"));
		RecoveryPointServer rps = new RecoveryPointServer("rpsadmin", "rpssecret", "6", "5");
		RPSServiceProxyManager.addServer("rps1", 8015, rps);
	}

	/**
	 * This server as a peer: it takes the login uuid it hands out, decrypted.
	 */
	static AgentPeer thisServer() {
		// Decrypts the login UUID of the running service, so the service must be started before
		// this is called.
		return new AgentPeer(null, null, AssuredRecoveryService.getInstance().getNativeFacade()
				.decrypt(CommonService.getInstance().getLoginUUID()), "6", "5");
	}

	static AssuredRecoveryNode node(String uuid, String name) {
		AssuredRecoveryNode node = new AssuredRecoveryNode();
		node.setNodeUUID(uuid);
		node.setNodeName(name);
		node.setProtocol("http");
		node.setPort(PORT);
		node.setUserName("admin");
		node.setPassword("secret");
		return node;
	}

	/**
	 * A task of one test (method 1, a disk test, needs no hypervisor) whose advanced schedule
	 * holds the whole of the given day of the week.
	 */
	static AssuredRecoveryJobScript task(String taskUUID, long method, SessionInfo session, int dayOfWeek,
			AssuredRecoveryNode... nodes) {
		AssuredRecoveryJobScript config = new AssuredRecoveryJobScript();
		config.setPlanName("plan");
		// Plan ids are derived from the task id, so TASK-RM1 gives GPLAN-TASK-RM1, the id removal
		// is called with.
		config.setPlanUUID("PLAN-" + taskUUID);
		config.setPlanGlobalUUID("GPLAN-" + taskUUID);
		config.setPlanState(1);
		config.getArNodes().addAll(Arrays.asList(nodes));
		AssuredRecoveryTestInfo info = new AssuredRecoveryTestInfo();
		info.setTaskUUID(taskUUID);
		info.setRecoveryServer("recovery1");
		info.setVmConfigPath(vmFolder.getPath());
		info.setHypervisorType(HypervisorType.HYPERV);
		TestMethod test = new TestMethod();
		test.setTestMethod(method);
		info.getTestMethods().add(test);
		info.setSessionInfo(session);
		ScheduleDetailItem slot = new ScheduleDetailItem();
		// Start and end both sit at the beginning of the day, with a one-hour interval;
		// isArJobInTimeRange accepts this on dayOfWeek and refuses it on the following day.
		slot.setStartTime(DayTime.BEGINNING_OF_DAY);
		slot.setEndTime(DayTime.BEGINNING_OF_DAY);
		slot.setInterval(1);
		slot.setIntervalUnit(ScheduleDetailItem.HOUR);
		DailyScheduleDetailItem day = new DailyScheduleDetailItem();
		day.setDayofWeek(dayOfWeek);
		day.getScheduleDetailItems().add(slot);
		AdvanceSchedule schedule = new AdvanceSchedule();
		schedule.getDailyScheduleDetailItems().add(day);
		info.setAdvanceSchedule(schedule);
		config.getArTestInfos().add(info);
		return config;
	}

	static SessionInfo shareSession() {
		SessionInfo session = new SessionInfo();
		session.setBackupDestination(dest.getPath());
		return session;
	}

	static int today() {
		// Calendar numbers days 1 to 7, starting with Sunday.
		return Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
	}

	static File nodeScript(String nodeUUID) {
		// One script per node holds all of that node's tasks; it stays while any task remains and
		// goes with the last one.
		return new File(data, "Configuration\\AssuredRecovery\\Scheduled\\{" + nodeUUID + "}-AssuredRecovery-Job.xml");
	}

	static String proxies() throws Exception {
		File file = new File(data, "Configuration\\ArProxyConfiguration.xml");
		return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
	}

	static List<String> codes(List<PolicyDeploymentError> errors) {
		List<String> codes = new ArrayList<String>();
		for (PolicyDeploymentError error : errors) {
			codes.add(error.getErrorCode());
		}
		return codes;
	}

	static boolean jobScheduled(String taskUUID) throws Exception {
		// A task's job is keyed by its upper-cased UUID in the AR group.
		return BaseService.getScheduler().checkExists(new JobKey(taskUUID.toUpperCase(), ArSchedulerManager.AR_JOB_GROUP));
	}

	@Test
	public void deployToAgentRegistersThisServerOnTheAgentAndSchedulesTheTask() throws Exception {
		List<PolicyDeploymentError> errors = service.saveAssuredRecoveryConfiguration(
				task("TASK-AGENT", 1, shareSession(), today(), node("NODE-AGENT", "agent1")), EDGE);

		// An empty error list means the deployment went through.
		assertEquals(Collections.emptyList(), codes(errors));
		assertTrue(nodeScript("NODE-AGENT").isFile());
		// The proxy configuration records this server under the node and task.
		assertNotNull(ArProxyConfiguration.load(data + "/Configuration\\ArProxyConfiguration.xml")
				.getArProxies("NODE-AGENT").get("TASK-AGENT"));
		assertTrue(proxies().contains("recovery1"));
		assertTrue(jobScheduled("TASK-AGENT"));
	}

	@Test
	public void deployToAgentlessNodeRegistersWithItsProxy() throws Exception {
		AssuredRecoveryNode vm = node("NODE-VM", "vm1");
		vm.setIsAgentlessBackup(true);
		vm.setAgentlessNodeProxy(node("PROXY", "agent1"));
		List<PolicyDeploymentError> errors = service.saveAssuredRecoveryConfiguration(
				task("TASK-VM", 1, shareSession(), today(), vm), EDGE);

		assertEquals(Collections.emptyList(), codes(errors));
		assertTrue(nodeScript("NODE-VM").isFile());
		// For an agentless node, the proxy configuration holds the VM node's UUID, not the
		// proxy's.
		assertTrue(proxies().contains("NODE-VM"));
	}

	@Test
	public void deployOfRpsSessionRegistersWithTheRps() throws Exception {
		SessionInfo session = new SessionInfo();
		session.setRPSSession(true);
		session.setBackupOperatorHostname("rps1");
		session.setBackupOperatorPort(8015);
		// Saved with HTTP, yet the client is fetched below with http.
		session.setBackupOperatorProtocol("HTTP");
		session.setBackupOperatorUserName("rpsadmin");
		session.setBackupOperatorPassword("rpssecret");
		session.setRpsDatastoreUUID("DS-1");
		List<PolicyDeploymentError> errors = service.saveAssuredRecoveryConfiguration(
				task("TASK-RPS", 1, session, today(), node("NODE-RPS", "agent9")), EDGE);

		assertEquals(Collections.emptyList(), codes(errors));
		assertTrue(nodeScript("NODE-RPS").isFile());
		RecoveryPointServer rps = (RecoveryPointServer) RPSServiceProxyManager.getRPSServiceClient("rps1", "rpsadmin",
				"rpssecret", 8015, "http", "");
		RecoveryPointServer.Registration registration = null;
		// The last registration for NODE-RPS wins; if none exists, registration stays null and the
		// next line throws.
		for (RecoveryPointServer.Registration r : rps.getRegistrations()) {
			if (r.arg.getD2dNodeUUID().equals("NODE-RPS")) {
				registration = r;
			}
		}
		assertEquals("TASK-RPS", registration.arg.getTaskUUID());
		assertEquals("DS-1", registration.arg.getDataStoreUUID());
		assertEquals("recovery1", registration.proxy.getNodeName());
		assertTrue(jobScheduled("TASK-RPS"));
	}

	@Test
	public void deployIsRefused() throws Exception {
		// Each save changes one thing: another edge, test method 2, an unreachable host, or an old
		// agent. Each gives exactly one error code, and none writes the node script.
		assertEquals(Arrays.asList(FlashServiceErrorCode.EDGE_MANAGED_BY_ANOTHER_EDGE), codes(service
				.saveAssuredRecoveryConfiguration(task("TASK-X", 1, shareSession(), today(), node("NODE-X", "agent1")),
						"EDGE-2")));
		assertEquals(Arrays.asList(FlashServiceErrorCode.ASSURED_RECOVERY_TEST_METHOD_ERROR), codes(service
				.saveAssuredRecoveryConfiguration(task("TASK-X", 2, shareSession(), today(), node("NODE-X", "agent1")),
						EDGE)));
		assertEquals(Arrays.asList(FlashServiceErrorCode.Common_CantConnectNode), codes(service
				.saveAssuredRecoveryConfiguration(task("TASK-X", 1, shareSession(), today(), node("NODE-X", "nohost")),
						EDGE)));
		assertEquals(Arrays.asList(FlashServiceErrorCode.ASSURED_RECOVERY_AGENT_VERSION_TOO_OLD), codes(service
				.saveAssuredRecoveryConfiguration(task("TASK-X", 1, shareSession(), today(), node("NODE-X", "agent-old")),
						EDGE)));
		assertFalse(nodeScript("NODE-X").isFile());
	}

	@Test
	public void removeTakesTheTaskOutAndUnregisters() throws Exception {
		AssuredRecoveryNode vm = node("NODE-RM", "vm2");
		vm.setIsAgentlessBackup(true);
		vm.setAgentlessNodeProxy(node("PROXY", "agent1"));
		service.saveAssuredRecoveryConfiguration(task("TASK-RM1", 1, shareSession(), today(), vm), EDGE);
		service.saveAssuredRecoveryConfiguration(task("TASK-RM2", 1, shareSession(), today(), vm), EDGE);

		// An unknown plan and task give ASSURED_RECOVERY_TEST_INFO_INVALID.
		assertEquals(Arrays.asList(FlashServiceErrorCode.ASSURED_RECOVERY_TEST_INFO_INVALID),
				codes(service.removeAssuredRecoveryConfiguration("GPLAN-NONE", "TASK-NONE", Arrays.asList(vm), EDGE)));
		assertEquals(Collections.emptyList(),
				codes(service.removeAssuredRecoveryConfiguration("GPLAN-TASK-RM1", "TASK-RM1", Arrays.asList(vm), EDGE)));
		// Removing one of two tasks keeps the node script with the other task and unschedules only
		// the removed one.
		assertTrue(nodeScript("NODE-RM").isFile());
		assertFalse(jobScheduled("TASK-RM1"));
		assertNotNull(service.getARTaskScript("NODE-RM"));
		assertEquals(1, service.getARTaskScript("NODE-RM").getArTestInfos().size());

		assertEquals(Collections.emptyList(),
				codes(service.removeAssuredRecoveryConfiguration("GPLAN-TASK-RM2", "TASK-RM2", Arrays.asList(vm), EDGE)));
		// Removing the last task deletes the node script and drops the node from the proxy
		// configuration.
		assertFalse(nodeScript("NODE-RM").isFile());
		assertFalse(jobScheduled("TASK-RM2"));
		assertNull(ArProxyConfiguration.load(data + "/Configuration\\ArProxyConfiguration.xml").getArProxies("NODE-RM"));
	}

	@Test
	public void threadsWaitingOnAJobsFileLockAndNewcomersShareOneLock() throws Exception {
		ReentrantLock held = service.getFileLock("LOCK-TEST");
		held.lock();
		CountDownLatch acquired = new CountDownLatch(1);
		CountDownLatch done = new CountDownLatch(1);
		Thread waiter = new Thread(() -> {
			ReentrantLock lock = service.getFileLock("LOCK-TEST");
			lock.lock();
			acquired.countDown();
			try {
				done.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			service.releaseFileLock(lock, "LOCK-TEST");
		});
		waiter.start();
		// Waits up to 5 s for the waiter to queue on the held lock, so the release happens while
		// another thread waits on the same key.
		for (int i = 0; i < 500 && !held.hasQueuedThreads(); i++) {
			Thread.sleep(10);
		}
		service.releaseFileLock(held, "LOCK-TEST");
		assertTrue(acquired.await(5, TimeUnit.SECONDS));

		// A fresh getFileLock for the key returns the lock the waiter holds, so tryLock from this
		// thread fails.
		assertFalse(service.getFileLock("LOCK-TEST").tryLock());
		done.countDown();
		waiter.join();
	}

	@Test
	public void timeRangeFollowsTheAdvancedSchedule() throws Exception {
		// The next day wraps around: 7 (Saturday) gives 1 (Sunday), and 3 gives 4.
		int otherDay = today() % 7 + 1;
		service.saveAssuredRecoveryConfiguration(task("TASK-IN", 1, shareSession(), today(), node("NODE-TR", "agent1")), EDGE);
		service.saveAssuredRecoveryConfiguration(task("TASK-OUT", 1, shareSession(), otherDay, node("NODE-TR", "agent1")), EDGE);
		ArJobArg arg = new ArJobArg();
		arg.setD2dServerUUID("NODE-TR");
		arg.setTaskUUID("TASK-IN");
		assertTrue(service.isArJobInTimeRange(arg));
		arg.setTaskUUID("TASK-OUT");
		assertFalse(service.isArJobInTimeRange(arg));
		arg.setTaskUUID("TASK-NONE");
		// A task the node does not have is never in range.
		assertFalse(service.isArJobInTimeRange(arg));
	}

	@Test
	public void scheduledJobLaunchesTheTestOfItsNodes() throws Exception {
		// The node is this service's own, so the scheduled job tests the server itself.
		String nodeUUID = CommonService.getInstance().getNodeUUID();
		service.saveAssuredRecoveryConfiguration(task("TASK-SCHED", 1, shareSession(), today(), node(nodeUUID, "agent1")),
				EDGE);
		BaseService.getScheduler().triggerJob(new JobKey("TASK-SCHED", ArSchedulerManager.AR_JOB_GROUP));

		assertTrue(waitForLog("The license check for node agent1 failed."));
		assertTrue(new String(Files.readAllBytes(nodeScript(nodeUUID).toPath()), StandardCharsets.UTF_8)
				.contains("agent1"));
	}

	@Test
	public void savedTaskIsScheduledAgainAtTheNextStart() throws Exception {
		service.saveAssuredRecoveryConfiguration(task("TASK-AGAIN", 1, shareSession(), today(),
				node("NODE-AGAIN", "agent1")), EDGE);
		// The job is unscheduled while the node script stays; the next start reads the saved
		// script and schedules the job again.
		ArSchedulerManager.getInstance().removeScheduler("TASK-AGAIN", "NODE-AGAIN");
		assertFalse(jobScheduled("TASK-AGAIN"));

		FlashServiceStarter.start(data.getPath());
		assertTrue(jobScheduled("TASK-AGAIN"));
		BaseService.getScheduler().triggerJob(new JobKey("TASK-AGAIN", ArSchedulerManager.AR_JOB_GROUP));
		assertTrue(waitForLog("node=NODE-AGAIN The license check for node agent1 failed."));
	}

	@Test
	public void scheduledJobOfRpsSessionIsSubmittedToTheRps() throws Exception {
		SessionInfo session = new SessionInfo();
		session.setRPSSession(true);
		session.setBackupOperatorHostname("rps1");
		session.setBackupOperatorPort(8015);
		session.setBackupOperatorProtocol("http");
		session.setBackupOperatorUserName("rpsadmin");
		session.setBackupOperatorPassword("rpssecret");
		session.setRpsDatastoreUUID("DS-2");
		RecoveryPointServer rps = (RecoveryPointServer) RPSServiceProxyManager.getRPSServiceClient("rps1", "rpsadmin",
				"rpssecret", 8015, "http", "");
		BackupD2D client = new BackupD2D();
		client.setClientUUID("NODE-RPSJOB");
		client.setDatastoreUUID("DS-2");
		client.setFullBackupDestination(dest.getPath());
		// The client entry maps NODE-RPSJOB and DS-2 to dest, the destination the RPS job
		// resolves.
		rps.getClients().add(client);
		service.saveAssuredRecoveryConfiguration(task("TASK-RPSJOB", 1, session, today(), node("NODE-RPSJOB", "rpsnode")),
				EDGE);
		BaseService.getScheduler().triggerJob(new JobKey("TASK-RPSJOB", ArSchedulerManager.AR_JOB_GROUP));

		assertTrue(waitForLog("The license check for node rpsnode failed."));
	}

	@Test
	public void checkPrerequisitesAnswersTheNativeCheck() {
		PrecheckCriteria criteria = new PrecheckCriteria();
		criteria.setAllBitMaskWithoutNFSCheck();
		PrecheckResult ok = service.checkPrerequisites(0L, vmFolder.getPath(), "", criteria);
		assertTrue(ok.result);
		assertTrue(ok.criteria.isPathValid());

		// The same criteria are built with an instance initializer; the path does not exist, so
		// the check fails and the path is marked invalid.
		PrecheckResult missing = service.checkPrerequisites(0L, vmFolder.getPath() + "/none", "", new PrecheckCriteria() {
			{
				setAllBitMaskWithoutNFSCheck();
			}
		});
		assertFalse(missing.result);
		assertFalse(missing.criteria.isPathValid());
		assertTrue(missing.errorMsg.contains("does not exist"));
	}

	static boolean waitForLog(String text) throws Exception {
		File log = new File(data, "Logs/ActivityLog.log");
		// Up to 50 polls, 100 ms apart, about 5 s; a missing log counts as not yet holding the
		// text.
		for (int i = 0; i < 50; i++) {
			if (log.isFile() && new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains(text)) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}
}
