/*
 * Runs assured recovery jobs end to end on one service started once for the class. Setup registers
 * an edge console, this server, an agent and an RPS, starts a GreenMail SMTP server, and runs two
 * full backups, so dest holds S0000000001 and S0000000002. Tests either launch jobs through the
 * public entry points, or call the private startARJob by reflection, and then follow the job into
 * the activity log, job history, session files and mailbox. NativeFacadeImpl.setInstantVMRun is
 * static state shared by all tests, so tests that change it reset it to (100, false, 0).
 */
package com.ca.arcflash.webservice.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;
import javax.xml.bind.JAXB;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.TriggerBuilder;

import com.ca.arcflash.ha.vmwaremanager.CAVMwareInfrastructureManagerFactory;
import com.ca.arcflash.ha.vmwaremanager.CAVMwareVirtualInfrastructureManager;
import com.ca.arcflash.ha.vmwaremanager.VM_Info;
import com.ca.arcflash.ha.vmwaremanager.VMwareInfrastructureEntityInfo;
import com.ca.arcflash.instantvm.HypervisorType;
import com.ca.arcflash.instantvm.InstantVMConfig;
import com.ca.arcflash.instantvm.SessionInfo;
import com.ca.arcflash.instantvm.VMWareInfo;
import com.ca.arcflash.instantvm.SARJobScript.AssuredRecoveryJobScript;
import com.ca.arcflash.instantvm.SARJobScript.AssuredRecoveryNode;
import com.ca.arcflash.instantvm.SARJobScript.AssuredRecoveryNodeJobScript;
import com.ca.arcflash.instantvm.SARJobScript.AssuredRecoveryTestInfo;
import com.ca.arcflash.instantvm.SARJobScript.AssuredRecoveryTestResult;
import com.ca.arcflash.instantvm.SARJobScript.SessionFilter;
import com.ca.arcflash.instantvm.SARJobScript.TestMethodResult;
import com.ca.arcflash.jobscript.alert.EmailModel;
import com.ca.arcflash.webservice.AgentPeer;
import com.ca.arcflash.webservice.FlashServiceStarter;
import com.ca.arcflash.webservice.WebServiceFactory;
import com.ca.arcflash.webservice.data.AssuredRecoveryJobMonitor;
import com.ca.arcflash.webservice.data.FlashJobMonitor;
import com.ca.arcflash.webservice.data.backup.BackupConfiguration;
import com.ca.arcflash.webservice.data.job.rps.ArJobArg;
import com.ca.arcflash.webservice.data.restore.BackupD2D;
import com.ca.arcflash.webservice.data.restore.RecoveryPoint;
import com.ca.arcflash.webservice.edge.d2dreg.EdgeRegInfo;
import com.ca.arcflash.webservice.hypervisor.HyperVOperation;
import com.ca.arcflash.webservice.hypervisor.IHypervisor;
import com.ca.arcflash.webservice.hypervisor.VMWareOperation;
import com.ca.arcflash.webservice.jni.NativeFacade;
import com.ca.arcflash.webservice.jni.NativeFacadeImpl;
import com.ca.arcflash.webservice.scheduler.AssuredRecoveryJob;
import com.ca.arcflash.webservice.scheduler.BackupScheduleTest;
import com.ca.arcflash.webservice.service.rps.RPSServiceProxyManager;
import com.ca.arcflash.webservice.service.rps.RecoveryPointServer;
import com.ca.arcflash.webservice.toedge.EdgeConsole;
import com.ca.ha.webservice.jni.HyperVJNI;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Assured recovery runs on this recovery server, against the two recovery points that two backups
 * of the agent record at its destination; alerts go to a local SMTP server. A run launched the
 * way the console, the RPS or the scheduler launch it stops at the licence check, whose component
 * refuses every licence; the tests of the test run itself start behind that check.
 */
public class AssuredRecoveryRunTest {
	/**
	 * The console UUID written into the registration file and passed as the managing edge on every
	 * save.
	 */
	private static final String EDGE = "EDGE-1";

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static File data;
	private static File dest;
	/**
	 * These are set once in start and shared by every test; mail collects every alert for the
	 * whole class, so tests tell their mails apart by node name.
	 */
	private static AssuredRecoveryService service;
	private static EdgeConsole console;
	private static GreenMail mail;

	@BeforeClass
	public static void start() throws Exception {
		// Set before the start, so the service's own host name is recovery1, the name its own peer
		// is registered under below.
		System.setProperty("arcflash.host", "recovery1");
		data = folder.newFolder("data");
		dest = folder.newFolder("dest");
		// The service tests' task builder uses vmFolder as the VM config path, so it must point
		// into this class's folder before any task is built.
		AssuredRecoveryServiceTest.vmFolder = folder.newFolder("vm");
		BackupScheduleTest.saveConfiguration(new BackupConfiguration(),
				new File(data, "Configuration/BackupConfiguration.xml"), dest.getPath());
		EdgeRegInfo reg = new EdgeRegInfo();
		reg.setEdgeUUID(EDGE);
		reg.setEdgeHostName("console1");
		reg.setEdgeWSDL("http://console1:8016/services/EdgeService?wsdl");
		// The registration must exist before FlashServiceStarter.start so the service starts as
		// managed by EDGE-1 through console1.
		JAXB.marshal(reg, new File(data, "Configuration/EdgeRegistration_CentralManagement.xml"));
		console = new EdgeConsole(EDGE);
		// Registered under console1 and 8016, the host and port in the WSDL above.
		com.ca.arcflash.webservice.toedge.WebServiceFactory.addConsole("console1", 8016, console);
		FlashServiceStarter.start(data.getPath());
		service = AssuredRecoveryService.getInstance();
		// Added after the start because thisServer reads the login UUID of the started service.
		WebServiceFactory.addPeer("recovery1", 8014, AssuredRecoveryServiceTest.thisServer());
		WebServiceFactory.addPeer("agent1", 8014, new AgentPeer("admin", "secret", null, "6", "5"));
		RPSServiceProxyManager.addServer("rps1", 8015, new RecoveryPointServer("rpsadmin", "rpssecret", "6", "5"));
		// Port 0 with dynamicPort lets GreenMail pick a free port; emailModel reads the chosen
		// port back, so mail must be started before any alert model is built.
		mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
		mail.start();
		// Each trigger yields one session, awaited for up to 5 s. The name uses %010d, so i = 2
		// gives S0000000002. Later tests pair points[0] and points[1] with these two sessions in
		// this order.
		for (int i = 1; i <= 2; i++) {
			BaseService.getScheduler().triggerJob(new org.quartz.JobKey("FullBackupJob"));
			File session = new File(dest, String.format("S%010d/BackupInfo.XML", i));
			for (int wait = 0; wait < 50 && !session.isFile(); wait++) {
				Thread.sleep(100);
			}
			assertTrue(session.isFile());
		}
	}

	@AfterClass
	public static void stop() {
		// Resets the shared instant VM setting to the value the tests restore in their finally
		// blocks.
		mail.stop();
		NativeFacadeImpl.setInstantVMRun(100, false, 0);
	}

	/**
	 * Every alert built here goes to the GreenMail server on its dynamic port; the subject AR
	 * prefixes every subject the tests look for.
	 */
	static EmailModel emailModel() {
		EmailModel email = new EmailModel();
		email.setSMTP("127.0.0.1");
		email.setSmptPort(mail.getSmtp().getPort());
		email.setFromAddress("ar@recovery1.test");
		email.setRecipients(new String[] { "admin@recovery1.test" });
		email.setSubject("AR");
		email.setHtmlFormat(true);
		return email;
	}

	/**
	 * A one-node job of a disk test (method 1) of the sessions at the destination, with alerts on
	 * success, failure and RTO exceeded.
	 */
	static AssuredRecoveryJobScript job(String taskUUID, String nodeUUID, SessionInfo session) {
		// The node name is the lower-cased UUID, so NODE-R1 becomes node-r1, the name in history
		// rows and mail subjects. today() makes the schedule cover the day the test runs.
		AssuredRecoveryJobScript script = AssuredRecoveryServiceTest.task(taskUUID, 1, session,
				AssuredRecoveryServiceTest.today(), AssuredRecoveryServiceTest.node(nodeUUID, nodeUUID.toLowerCase()));
		AssuredRecoveryTestInfo info = script.getArTestInfos().get(0);
		info.setEmailModel(emailModel());
		info.setAssuredRecoveryAlertType(7);
		// task() sets the plan ids only on the script, so they are copied onto the test info as
		// well.
		info.setPlanUUID(script.getPlanUUID());
		info.setPlanGlobalUUID(script.getPlanGlobalUUID());
		return script;
	}

	/**
	 * With laterThan = 1, both sessions pass, as the success test shows with two instant VM rows.
	 * An hour past the current time matches none. startSlowTest changes the group from 7 to 1,
	 * which keeps only S0000000002.
	 */
	static SessionInfo sessions(long laterThan) {
		SessionInfo session = new SessionInfo();
		session.setBackupDestination(dest.getPath());
		SessionFilter filter = new SessionFilter();
		filter.setSessionTimeGroup(7);
		filter.setBackupPeriod(0xFFFFFFFFL);
		filter.setLaterThanTime(laterThan);
		session.setSessionFilter(filter);
		return session;
	}

	/**
	 * Runs the job as its thread does once the licence check has passed: a job id, the job history
	 * and monitor, the test of the sessions, and the job status.
	 */
	static long[] runBehindTheLicence(AssuredRecoveryJobScript script, String jobUUID, int launchType)
			throws Exception {
		// Each step feeds the next. The id from getJobID goes into the history row, startARJob and
		// SetARJobStatus, and the status returned by startARJob is the one recorded.
		NativeFacade facade = service.getNativeFacade();
		long jobID = facade.getJobID();
		service.addJobHistory(facade, script, jobID, jobUUID);
		// startARJob is private, so it is reached by reflection. Without setAccessible, invoke
		// throws IllegalAccessException, and anything startARJob throws arrives wrapped in
		// InvocationTargetException.
		Method startARJob = AssuredRecoveryService.class.getDeclaredMethod("startARJob",
				AssuredRecoveryJobScript.class, String.class, long.class, int.class);
		startARJob.setAccessible(true);
		int status = (Integer) startARJob.invoke(service, script, jobUUID, jobID, launchType);
		// Only the first node's UUID is passed, so this helper fits one-node scripts.
		service.SetARJobStatus(jobUUID, script.getArNodes().get(0).getNodeUUID(), jobID, status, null);
		// Index 0 is the job id and index 1 the status widened to long; a successful run gives
		// {jobID, 1}.
		return new long[] { jobID, status };
	}

	static String read(String name) throws Exception {
		File file = new File(data, name);
		// A file not yet written reads as empty text, so polling a log that does not exist yet
		// just keeps waiting.
		return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
	}

	static String session(int number) throws Exception {
		// Unlike read, a missing session file makes this throw.
		return new String(Files.readAllBytes(new File(dest, String.format("S%010d/session.properties", number))
				.toPath()), StandardCharsets.UTF_8);
	}

	static boolean waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 80 tries, 100 ms apart, about 8 s.
		for (int i = 0; i < 80; i++) {
			if (condition.call()) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	static File runScript(String jobUUID) {
		// Run script of a job, named by its UUID; tests treat its removal as the sign that the job
		// was cleaned up.
		return new File(data, "Configuration\\AssuredRecovery\\" + jobUUID + ".xml");
	}

	static MimeMessage mailWithSubject(String subject) throws Exception {
		// Polls the inbox up to 50 times, about 5 s, and returns the first message whose subject
		// matches exactly. Mails from earlier tests stay in the inbox, so the node name in each
		// subject keeps tests apart.
		for (int i = 0; i < 50; i++) {
			for (MimeMessage message : mail.getReceivedMessages()) {
				if (message.getSubject().equals(subject)) {
					return message;
				}
			}
			Thread.sleep(100);
		}
		return null;
	}

	@Test
	public void launchOfAStoredTaskResolvesTheDestinationAndEndsAtTheLicenceCheck() throws Exception {
		// The stored task has an empty SessionInfo; the launch fills in its destination, which is
		// checked below as \\agent1\ followed by dest.
		service.saveAssuredRecoveryConfiguration(AssuredRecoveryServiceTest.task("TASK-L1", 1, new SessionInfo(),
				AssuredRecoveryServiceTest.today(), AssuredRecoveryServiceTest.node("NODE-L1", "agent1")), EDGE);
		ArJobArg arg = new ArJobArg();
		arg.setD2dServerUUID("NODE-L1");
		arg.setTaskUUID("TASK-L1");
		arg.setJobUUID(UUID.randomUUID().toString());
		arg.setArLaunchType(2);

		// launchArJob returns 0 as soon as the job is launched; the job continues on another
		// thread, so its history is polled.
		assertEquals(0L, service.launchArJob(arg));
		assertTrue(waitFor(() -> read("Logs/JobHistory.log").matches("(?s).*plan=PLAN-TASK-L1 status=started.*")));
		// The id is read back from the started row because the service assigns it.
		Matcher started = Pattern.compile("jobID=(\\d+) jobType=62 node=\\S+ plan=PLAN-TASK-L1 status=started")
				.matcher(read("Logs/JobHistory.log"));
		assertTrue(started.find());
		String jobID = started.group(1);
		// Status 3 is recorded when the licence check fails, as the activity log line below
		// confirms.
		assertTrue(waitFor(() -> read("Logs/JobHistory.log").contains("jobID=" + jobID + " status=3")));
		assertTrue(read("Logs/ActivityLog.log").contains("job=" + jobID + " node=NODE-L1 The license check for node agent1 failed."));
		assertTrue(service.getARTaskScript("NODE-L1").getArTestInfos().get(0).getSessionInfo().getBackupDestination()
				.equals("\\\\agent1\\" + dest.getPath()));
		// No monitor is left behind for the node after the failed job.
		assertTrue(service.getArJobMonitors("NODE-L1").isEmpty());

		// A node with no stored script makes launch return -1 and log the read failure; adding a
		// manual AR UUID for that node still gives -1.
		arg.setD2dServerUUID("NODE-NONE");
		assertEquals(-1L, service.launchArJob(arg));
		assertTrue(read("Logs/ActivityLog.log").contains("Failed to read the assured recovery job script"));
		arg.setManualARUUID("MANUAL-NONE");
		assertEquals(-1L, service.launchArJob(arg));
	}

	@Test
	public void testBehindTheLicenceRunsTheSelectedSessionsAndMailsTheResult() throws Exception {
		// The 3600 passed here appears in the success mail's body, as checked below.
		NativeFacadeImpl.setInstantVMRun(50, false, 3600);
		String jobUUID = UUID.randomUUID().toString().toUpperCase();
		// sessions(1) keeps both backups, so one instant VM row is expected for each session.
		long[] run = runBehindTheLicence(job("TASK-R1", "NODE-R1", sessions(1)), jobUUID, 2);

		assertEquals(1, run[1]);
		String history = read("Logs/JobHistory.log");
		assertTrue(history.contains("jobID=" + run[0] + " jobType=62 instant VM of node node-r1 session S0000000001 started"));
		assertTrue(history.contains("jobID=" + run[0] + " jobType=62 instant VM of node node-r1 session S0000000002 started"));
		assertTrue(history.contains("jobID=" + run[0] + " status=1"));
		// The job id is written into the newer session's properties.
		assertTrue(session(2).contains("arJobID=" + run[0]));
		MimeMessage success = mailWithSubject("AR - The assured recovery job of node node-r1 succeeded");
		assertNotNull(success);
		String body = GreenMailUtil.getBody(success);
		assertTrue(body.contains("S0000000002"));
		assertTrue(body.contains("3600"));
		// Once the job ends, its run script is gone and the node has no monitor.
		assertFalse(runScript(jobUUID).exists());
		assertTrue(service.getArJobMonitors("NODE-R1").isEmpty());
	}

	@Test
	public void testOfAnAgentNodeReadsItsSessionsThroughTheAgentsShare() throws Exception {
		// Registers node-s1, the lower-cased name job() gives NODE-S1, as an agent peer for the
		// launch below.
		WebServiceFactory.addPeer("node-s1", 8014, new AgentPeer("admin", "secret", null, "6", "5"));
		service.saveAssuredRecoveryConfiguration(job("TASK-S1", "NODE-S1", sessions(1)), EDGE);
		ArJobArg arg = new ArJobArg();
		arg.setD2dServerUUID("NODE-S1");
		arg.setTaskUUID("TASK-S1");
		arg.setJobUUID(UUID.randomUUID().toString());
		arg.setArLaunchType(2);
		assertEquals(0L, service.launchArJob(arg));
		// The stored destination becomes \\node-s1\ followed by dest; the run below uses this
		// stored test info, not the one passed to the save.
		AssuredRecoveryNodeJobScript stored = service.getARTaskScript("NODE-S1");
		assertEquals("\\\\node-s1\\" + dest.getPath(),
				stored.getArTestInfos().get(0).getSessionInfo().getBackupDestination());
		// A job script is rebuilt from the stored node script so the run reads its sessions
		// through the share path.
		AssuredRecoveryJobScript script = new AssuredRecoveryJobScript();
		script.getArNodes().add(stored.getNodeInfo());
		script.getArTestInfos().add(stored.getArTestInfos().get(0));

		long[] run = runBehindTheLicence(script, UUID.randomUUID().toString().toUpperCase(), 2);
		assertEquals(1, run[1]);
		assertTrue(read("Logs/JobHistory.log").contains("jobID=" + run[0] + " jobType=62 instant VM of node node-s1 session S0000000002 started"));
		assertTrue(session(2).contains("arJobID=" + run[0]));
	}

	@Test
	public void failedTestVMFailsTheJobAndNoSessionFinishesIt() throws Exception {
		// points[0] is paired with S0000000001 here and in the queue tests.
		RecoveryPoint first = RestoreService.getInstance().getRecoveryPoints(dest.getPath(), "", "", "", null, null,
				true)[0];
		SessionInfo one = sessions(0);
		one.setSessionNum("S0000000001");
		one.setSessionUUID(first.getSessionGuid());
		// true makes the instant VM run fail; the finally block restores the shared setting even
		// when the assertion fails.
		NativeFacadeImpl.setInstantVMRun(50, true, 0);
		try {
			// Launch type 3 this time; the failed run returns status 3, and a failure mail
			// follows.
			assertEquals(3, runBehindTheLicence(job("TASK-F1", "NODE-F1", one), UUID.randomUUID().toString().toUpperCase(), 3)[1]);
		} finally {
			NativeFacadeImpl.setInstantVMRun(100, false, 0);
		}
		assertNotNull(mailWithSubject("AR - The assured recovery job of node node-f1 failed"));

		String jobUUID = UUID.randomUUID().toString().toUpperCase();
		// A laterThan time an hour ahead leaves no session to test; the job still ends with status
		// 1 and writes no instant VM row.
		long[] none = runBehindTheLicence(job("TASK-N1", "NODE-N1", sessions(System.currentTimeMillis() + 3600000L)),
				jobUUID, 2);
		assertEquals(1, none[1]);
		assertFalse(read("Logs/JobHistory.log").contains("jobID=" + none[0] + " jobType=62 instant VM"));
	}

	@Test
	public void nodeNoLongerInThePlanRemovesItsTask() throws Exception {
		service.saveAssuredRecoveryConfiguration(AssuredRecoveryServiceTest.task("TASK-P1", 1, sessions(1),
				AssuredRecoveryServiceTest.today(), AssuredRecoveryServiceTest.node("NODE-P1", "agent1")), EDGE);
		AssuredRecoveryNodeJobScript stored = service.getARTaskScript("NODE-P1");
		AssuredRecoveryJobScript script = new AssuredRecoveryJobScript();
		script.getArNodes().add(stored.getNodeInfo());
		script.getArTestInfos().add(stored.getArTestInfos().get(0));
		// Once the console reports status 2 for the plan, the check returns false, logs under the
		// given job id 77, and deletes the node script.
		console.setPlanStatus(stored.getArTestInfos().get(0).getPlanUUID(), 2);

		assertFalse(service.CheckIfNodeProtectedByCurrentPlan(script, 77));
		assertTrue(read("Logs/ActivityLog.log").contains("job=77 node=NODE-P1 The node is no longer in the plan"));
		assertFalse(AssuredRecoveryServiceTest.nodeScript("NODE-P1").exists());
	}

	@Test
	public void runNowLaunchesLocalSessionsHereAndSubmitsRpsSessionsToTheRps() throws Exception {
		service.saveAssuredRecoveryConfiguration(AssuredRecoveryServiceTest.task("TASK-NOW", 1, sessions(1),
				AssuredRecoveryServiceTest.today(), AssuredRecoveryServiceTest.node("NODE-NOW", "agent1")), EDGE);
		SessionInfo rpsSession = new SessionInfo();
		rpsSession.setRPSSession(true);
		rpsSession.setBackupOperatorHostname("rps1");
		rpsSession.setBackupOperatorPort(8015);
		rpsSession.setBackupOperatorProtocol("http");
		rpsSession.setBackupOperatorUserName("rpsadmin");
		rpsSession.setBackupOperatorPassword("rpssecret");
		rpsSession.setRpsDatastoreUUID("DS-NOW");
		// The client entry maps NODE-NOWRPS and DS-NOW to dest, so the RPS can resolve that node's
		// backups.
		RecoveryPointServer rps = (RecoveryPointServer) RPSServiceProxyManager.getRPSServiceClient("rps1", "rpsadmin",
				"rpssecret", 8015, "http", "");
		BackupD2D client = new BackupD2D();
		client.setClientUUID("NODE-NOWRPS");
		client.setDatastoreUUID("DS-NOW");
		client.setFullBackupDestination(dest.getPath());
		rps.getClients().add(client);
		WebServiceFactory.addPeer("rpsnode1", 8014, new AgentPeer("admin", "secret", null, "6", "5"));
		// The second save under the same task id adds NODE-NOWRPS with an RPS session, alongside
		// NODE-NOW's local session.
		service.saveAssuredRecoveryConfiguration(AssuredRecoveryServiceTest.task("TASK-NOW", 1, rpsSession,
				AssuredRecoveryServiceTest.today(), AssuredRecoveryServiceTest.node("NODE-NOWRPS", "rpsnode1")), EDGE);

		SessionFilter filter = new SessionFilter();
		filter.setSessionTimeGroup(1);
		// Both nodes end at their own licence check; the RPS node's check names rpsnode1, the peer
		// registered above.
		service.startAssuredRecoveryFromPlan(Arrays.asList("NODE-NOW", "NODE-NOWRPS"), "TASK-NOW", filter);

		assertTrue(waitFor(() -> read("Logs/ActivityLog.log").contains("node=NODE-NOW The license check for node agent1 failed.")));
		assertTrue(waitFor(() -> read("Logs/ActivityLog.log").contains("node=NODE-NOWRPS The license check for node rpsnode1 failed.")));
	}

	/**
	 * Starts a slow test of the newest session on another thread and waits until its instant VM
	 * runs.
	 */
	static Future<long[]> startSlowTest(ExecutorService thread, String nodeUUID, String jobUUID) throws Exception {
		// 1000 instead of the usual 100 keeps the test slow enough for the caller to act on it;
		// callers restore the setting in finally.
		NativeFacadeImpl.setInstantVMRun(1000, false, 0);
		SessionInfo newest = sessions(0);
		// Group 1 keeps only the newest session, S0000000002, which the monitor test expects as
		// the current session.
		newest.getSessionFilter().setSessionTimeGroup(1);
		Future<long[]> run = thread.submit(() -> runBehindTheLicence(job("TASK-" + nodeUUID, nodeUUID, newest), jobUUID, 2));
		// Returns only when the run script exists and the node has exactly one monitor, so the
		// caller can cancel or inspect the job while it runs.
		assertTrue(waitFor(() -> runScript(jobUUID).isFile() && service.getArJobMonitors(nodeUUID).size() == 1));
		return run;
	}

	@Test
	public void cancelStopsTheRunningTestOnce() throws Exception {
		ExecutorService thread = Executors.newSingleThreadExecutor();
		String jobUUID = UUID.randomUUID().toString().toUpperCase();
		try {
			Future<long[]> run = startSlowTest(thread, "NODE-C1", jobUUID);

			// The first cancel uses the lower-case UUID and the second the original; both return
			// 0, yet the cancel line must appear once in the log, as counted below.
			assertEquals(0L, service.cancelArJob(jobUUID.toLowerCase(), 0));
			assertEquals(0L, service.cancelArJob(jobUUID, 0));
			long[] ended = run.get();
			// Status 2 is the cancelled status, also found in the history row below.
			assertEquals(2, ended[1]);
			String log = read("Logs/ActivityLog.log");
			// split with limit -1 keeps trailing empty parts, so the number of parts minus one is
			// the number of occurrences; one occurrence gives two parts.
			assertEquals(1, log.split("job=" + ended[0] + " node=NODE-C1 The assured recovery job is cancelled by the user.", -1).length - 1);
			assertTrue(read("Logs/JobHistory.log").contains("jobID=" + ended[0] + " status=2"));
		} finally {
			NativeFacadeImpl.setInstantVMRun(100, false, 0);
			thread.shutdown();
		}
	}

	@Test
	public void monitorsReportTheRunningTestWithItsPhase() throws Exception {
		ExecutorService thread = Executors.newSingleThreadExecutor();
		String jobUUID = UUID.randomUUID().toString().toUpperCase();
		try {
			Future<long[]> run = startSlowTest(thread, "NODE-M1", jobUUID);
			// The UUID is looked up in lower case and getArJobMonitors is given node-m1 for
			// NODE-M1, so these assertions require both lookups to ignore case.
			AssuredRecoveryJobMonitor monitor = service.getAssuredRecoveryJobMonitor(jobUUID.toLowerCase());
			assertTrue(waitFor(() -> monitor.getJobPhase() > 0));

			List<FlashJobMonitor> monitors = service.getArJobMonitors("node-m1");
			assertEquals(Arrays.asList(monitor), monitors);
			// An empty node UUID lists the monitors of every node.
			assertTrue(service.getArJobMonitors("").contains(monitor));
			assertEquals("S0000000002", monitor.getCurrentSessionName());
			assertTrue(monitor.getProgress() >= 20);
			assertFalse(monitor.isFinished());
			service.cancelArJob(jobUUID, 0);
			run.get();
			// Only after run.get(), when the job thread has ended, is the monitor finished and
			// gone from the node's list.
			assertTrue(monitor.isFinished());
			assertTrue(service.getArJobMonitors("NODE-M1").isEmpty());
		} finally {
			NativeFacadeImpl.setInstantVMRun(100, false, 0);
			thread.shutdown();
		}
	}

	@Test
	public void queuedLegacyJobsStartOneAfterTheOtherAndEachEnds() throws Exception {
		RecoveryPoint[] points = RestoreService.getInstance().getRecoveryPoints(dest.getPath(), "", "", "", null, null,
				true);
		for (int i = 1; i <= 2; i++) {
			SessionInfo session = sessions(0);
			session.setSessionNum(String.format("S%010d", i));
			session.setSessionUUID(points[i - 1].getSessionGuid());
			// Each queued job names one session by its number and recovery point UUID.
			service.applyARPolicy(job("TASK-G" + i, "NODE-G" + i, session));
			Thread.sleep(1000); // the first job is queued before the second comes
		}

		// Nodes are followed in order: the first instant VM row of each gives its job id, and then
		// its status 1, its success mail and an empty monitor list are awaited.
		for (String node : Arrays.asList("node-g1", "node-g2")) {
			Pattern started = Pattern.compile("jobID=(\\d+) jobType=62 instant VM of node " + node + " session");
			assertTrue(waitFor(() -> started.matcher(read("Logs/JobHistory.log")).find()));
			Matcher job = started.matcher(read("Logs/JobHistory.log"));
			job.find();
			// The lambda reads group(1) of the match just found; job is effectively final, so it
			// can be captured.
			assertTrue(waitFor(() -> read("Logs/JobHistory.log").contains("jobID=" + job.group(1) + " status=1")));
			assertNotNull(mailWithSubject("AR - The assured recovery job of node " + node + " succeeded"));
			assertTrue(waitFor(() -> service.getArJobMonitors(node).isEmpty()));
		}
	}

	@Test
	public void legacyJobOfTwoNodesStartsAJobForEachSessionOfEachNode() throws Exception {
		RecoveryPoint[] points = RestoreService.getInstance().getRecoveryPoints(dest.getPath(), "", "", "", null, null,
				true);
		SessionInfo both = sessions(0);
		both.setSessionNum("S0000000001,S0000000002");
		both.setSessionUUID(points[0].getSessionGuid() + "," + points[1].getSessionGuid());
		AssuredRecoveryJobScript script = job("TASK-MN", "NODE-MN", both);
		script.getArNodes().add(AssuredRecoveryServiceTest.node("NODE-MN2", "node-mn2"));

		List<String> jobs = service.startAssuredRecovery(script);
		// Two nodes times two sessions gives four job UUIDs.
		assertEquals(4, jobs.size());
		for (String job : jobs) { // the queue runs one job every two monitor passes of 3 s
			// Each job gets two windows of about 8 s to remove its run script.
			assertTrue(waitFor(() -> !runScript(job).exists()) || waitFor(() -> !runScript(job).exists()));
		}
	}

	@Test
	public void legacyJobWhoseScriptIsGoneIsStillCleaned() throws Exception {
		SessionInfo one = sessions(0);
		one.setSessionNum("S0000000001");
		one.setSessionUUID(RestoreService.getInstance().getRecoveryPoints(dest.getPath(), "", "", "", null, null,
				true)[0].getSessionGuid());
		// startAssuredRecovery returns the job UUIDs; the only one here names the run script
		// deleted below.
		String job = service.startAssuredRecovery(job("TASK-GONE", "NODE-GONE", one)).get(0);
		Pattern started = Pattern.compile("jobID=(\\d+) jobType=62 instant VM of node node-gone session");
		assertTrue(waitFor(() -> started.matcher(read("Logs/JobHistory.log")).find()));
		Matcher vm = started.matcher(read("Logs/JobHistory.log"));
		vm.find();
		// the instant VM has ended and the job's start is done when its history row is added
		assertTrue(waitFor(() -> read("Logs/JobHistory.log").contains("jobID=" + vm.group(1) + " jobType=62 node=")));
		// The script is removed by hand after the job's start is done; the monitor must still go
		// away.
		assertTrue(runScript(job).delete());

		assertTrue(waitFor(() -> service.getAssuredRecoveryJobMonitor(job) == null));
	}

	@Test
	public void alertMailsTellSuccessFailureAndExceededRto() throws Exception {
		AssuredRecoveryTestResult result = new AssuredRecoveryTestResult();
		result.setNodeName("agent7");
		result.setArTestServer("recovery1");
		result.setSessionNumber("S0000000007");
		result.setRecoveryTimeObjectiveInSecond("60");
		// 95 s actual against a 60 s objective, with exceedRTO set.
		result.setRecoveryTimeActualInSecond("95");
		result.setExceedRTO(true);
		TestMethodResult method = new TestMethodResult();
		method.setMethodName("IVM");
		result.getTestMethod().add(method);
		EmailModel email = emailModel();

		// Type 7 with status 1 gives the success mail and type 2 with status 3 the failure mail;
		// the RTO-exceeded subject must arrive as well.
		assertTrue(service.sendAssuredRecoveryAlert(result, email, 7, 1));
		assertTrue(service.sendAssuredRecoveryAlert(result, email, 2, 3));
		String success = GreenMailUtil.getBody(mailWithSubject("AR - The assured recovery job of node agent7 succeeded"));
		assertTrue(success.contains("<TD>S0000000007</TD>"));
		assertTrue(success.contains("95"));
		assertNotNull(mailWithSubject("AR - The assured recovery job of node agent7 failed"));
		assertNotNull(mailWithSubject(
				"AR - The assured recovery job of node agent7 exceeded the recovery time objective"));
		// With no email model, nothing is sent and false is returned.
		assertFalse(service.sendAssuredRecoveryAlert(result, null, 7, 1));
	}

	@Test
	public void hypervisorOperationsWorkOnTheTestVMs() throws Exception {
		// The Hyper-V server is registered with empty host, user and password and holds VM HV-VM1
		// named ar-hv with one snapshot.
		NativeFacadeImpl.addHyperVServer("", "", "");
		NativeFacadeImpl.getHyperVVMs("").put("HV-VM1", "ar-hv");
		HyperVJNI.getSnapshots("HV-VM1").put("S1", "snap-1");
		AssuredRecoveryTestInfo hyperV = job("TASK-H1", "NODE-H1", sessions(0)).getArTestInfos().get(0);
		// task() sets HYPERV on the test info, which gives a HyperVOperation.
		IHypervisor hv = service.getHypervisor(hyperV);
		assertTrue(hv instanceof HyperVOperation);
		assertEquals(0L, hv.connect());
		assertEquals(0L, hv.powerOn("ar-hv", "HV-VM1"));
		assertTrue(HyperVJNI.isPoweredOn("HV-VM1"));
		assertEquals(0L, hv.powerOff("ar-hv", "HV-VM1"));
		assertFalse(HyperVJNI.isPoweredOn("HV-VM1"));
		assertEquals("snap-1", hv.getSnapshots("ar-hv", "HV-VM1").get("S1"));
		assertTrue(hv.isVMExist("ar-hv", "HV-VM1"));
		assertEquals(0L, hv.deleteVM("ar-hv", "HV-VM1"));
		assertFalse(hv.isVMExist("ar-hv", "HV-VM1"));
		// Powering on a deleted VM returns 1.
		assertEquals(1L, hv.powerOn("ar-hv", "HV-VM1"));
		assertEquals(0L, hv.disconnect());

		// A datacenter holding VM VMW-VM1 (ar-vmw), registered for vcenter1 with the credentials
		// the VMWareInfo below uses.
		VMwareInfrastructureEntityInfo datacenter = new VMwareInfrastructureEntityInfo("datacenter-1", "Datacenter", "DC");
		datacenter.getChildren().add(new VMwareInfrastructureEntityInfo("vm-1", new VM_Info("VMW-VM1", "ar-vmw")));
		CAVMwareInfrastructureManagerFactory.addServer("vcenter1", "admin", "secret", datacenter);
		CAVMwareVirtualInfrastructureManager.getSnapshots("VMW-VM1").put("S1", "snap-1");
		VMWareInfo vcenter = new VMWareInfo();
		vcenter.setHostname("vcenter1");
		vcenter.setUserName("admin");
		vcenter.setPassword("secret");
		vcenter.setProtocol("https");
		vcenter.setPort(443);
		InstantVMConfig config = new InstantVMConfig();
		config.setHypervisorType(HypervisorType.VMWARE);
		config.setHypervisorInfo(vcenter);
		IHypervisor vmw = service.getHypervisor(config);
		assertTrue(vmw instanceof VMWareOperation);
		assertEquals(0L, vmw.connect());
		assertEquals(0L, vmw.powerOn("ar-vmw", "VMW-VM1"));
		assertTrue(CAVMwareVirtualInfrastructureManager.isPoweredOn("VMW-VM1"));
		assertEquals(0L, vmw.powerOff("ar-vmw", "VMW-VM1"));
		assertFalse(CAVMwareVirtualInfrastructureManager.isPoweredOn("VMW-VM1"));
		assertEquals("snap-1", vmw.getSnapshots("ar-vmw", "VMW-VM1").get("S1"));
		assertTrue(vmw.isVMExist("ar-vmw", "VMW-VM1"));
		assertEquals(0L, vmw.deleteVM("ar-vmw", "VMW-VM1"));
		assertFalse(vmw.isVMExist("ar-vmw", "VMW-VM1"));
		assertEquals(1L, vmw.powerOn("ar-vmw", "VMW-VM1"));
		// Each failing VMware call returns 1 and leaves its reason in getErrorMsg.
		assertTrue(vmw.getErrorMsg().contains("powered on"));
		assertEquals(1L, vmw.deleteVM("ar-vmw", "VMW-VM1"));
		assertTrue(vmw.getErrorMsg().contains("deleted"));
		assertEquals(0L, vmw.disconnect());
	}
}
