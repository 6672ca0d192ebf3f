/*
 * Checks the alert mails of file-share plans. A GreenMail SMTP server listens on a free local
 * port, and each plan's email settings point at it. Before each test the CIFS backup scheduler is
 * cleared and a fresh data folder is made; after each test the mail server is stopped. A test
 * saves a plan with the email settings and starts the service on the data folder. It then waits
 * for the first received message and checks its subject.
 */
package com.ca.arcflash.webservice.scheduler.extend;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.mail.internet.MimeMessage;
import javax.xml.bind.JAXB;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ca.arcflash.webservice.FlashServiceStarter;
import com.ca.arcflash.webservice.data.backup.BackupEmail;
import com.ca.arcflash.webservice.data.backup.extend.CIFSBackupConfig;
import com.ca.arcflash.webservice.data.backup.extend.CIFSNode;
import com.ca.arcflash.webservice.edge.d2dreg.EdgeRegInfo;
import com.ca.arcflash.webservice.service.extend.CIFSBackupService;
import com.ca.arcflash.webservice.toedge.EdgeConsole;
import com.ca.arcflash.webservice.toedge.WebServiceFactory;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * The alert mails of file-share plans, sent to a local SMTP server.
 */
public class ExtendJobMailTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private GreenMail mail;
	private File data;

	@Before
	public void start() throws Exception {
		// CIFSBackupService is a single shared instance, so jobs scheduled by earlier tests are
		// cleared first.
		CIFSBackupService.getInstance().getBackupSchedule().clear();
		data = folder.newFolder("data");
		// Port 0 with dynamicPort lets the server bind any free port. email() reads the real port
		// back from getSmtp(), so it works only after the server has started.
		mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
		mail.start();
	}

	@After
	public void stop() {
		mail.stop();
	}

	private BackupEmail email() {
		// No send flag is set here; each test turns on the flag for the case it checks.
		BackupEmail email = new BackupEmail();
		email.setSubject("Shares");
		email.setSmtp("127.0.0.1");
		email.setSmtpPort(mail.getSmtp().getPort());
		email.setFromAddress("agent@shares.test");
		email.setRecipientsAsArray(new String[] { "admin@shares.test" });
		return email;
	}

	private CIFSBackupConfig savePlan(String planGlobalGuid, long startTime, CIFSNode node, BackupEmail email) {
		// The helper writes the plan once, and it is written again to the same file after the
		// email settings are attached.
		CIFSBackupConfig plan = CIFSBackupJobTest.savePlan(data, planGlobalGuid, startTime, false, node);
		plan.setEmail(email);
		JAXB.marshal(plan, new File(data, "Configuration/CIFS/Backup_" + planGlobalGuid + ".xml"));
		return plan;
	}

	private MimeMessage waitForMail() throws InterruptedException {
		// Waits up to 100 times 100 ms and returns null if nothing arrived, which the tests reject
		// with assertNotNull.
		for (int i = 0; i < 100 && mail.getReceivedMessages().length == 0; i++) {
			Thread.sleep(100);
		}
		return mail.getReceivedMessages().length == 0 ? null : mail.getReceivedMessages()[0];
	}

	@Test
	public void failedBackupSendsTheAlert() throws Exception {
		CIFSNode share = CIFSBackupJobTest.node(folder, "gone");
		// The share path points at a folder that is never created, so the backup of this node
		// fails.
		share.setPath(new File(folder.getRoot(), "no-such-share").getPath());
		BackupEmail email = email();
		email.setEnableEmail(true);
		// The first backup is 1.5 s ahead, so it fires soon after start and well inside the 10 s
		// mail wait.
		savePlan("failing", System.currentTimeMillis() + 1500, share, email);

		FlashServiceStarter.start(data.getPath());

		MimeMessage alert = waitForMail();
		assertNotNull(alert);
		assertTrue(alert.getSubject(), alert.getSubject().startsWith("Shares"));
		assertTrue(alert.getSubject(), alert.getSubject().contains("Failed"));
	}

	@Test
	public void nodeTakenOutOfThePlanAtTheConsoleIsSkippedWithAMissedJobMail() throws Exception {
		// Registers the agent with a console at consolecifs:8015, and the console object is added
		// to WebServiceFactory under that host and port so the service can query it.
		EdgeRegInfo reg = new EdgeRegInfo();
		reg.setEdgeUUID("AGENT-CIFS");
		reg.setEdgeWSDL("http://consolecifs:8015/services/EdgeService?wsdl");
		new File(data, "Configuration").mkdirs();
		JAXB.marshal(reg, new File(data, "Configuration/EdgeRegistration_CentralManagement.xml"));
		EdgeConsole console = new EdgeConsole("AGENT-CIFS");
		WebServiceFactory.addConsole("consolecifs", 8015, console);
		CIFSNode share = CIFSBackupJobTest.node(folder, "share");
		BackupEmail email = email();
		email.setEnableEmailOnMissedJob(true);
		// The schedule starts an hour ahead, so only the manual backup below runs during the test.
		CIFSBackupConfig plan = savePlan("unassigned", System.currentTimeMillis() + 3600 * 1000L, share, email);
		// The console reports status 2 for this plan's guid. The asserts below expect the backup
		// to be skipped with a mail, and the plan file to be deleted.
		console.setPlanStatus(plan.getPlanGuid(), 2);

		FlashServiceStarter.start(data.getPath());
		CIFSBackupService.getInstance().backup(1, "manual backup", plan.getPlanGlobalGuid(), share.getNodeUUID());

		MimeMessage missed = waitForMail();
		assertNotNull(missed);
		assertTrue(missed.getSubject(), missed.getSubject().startsWith("Shares"));
		assertFalse(new File(data, "Configuration/CIFS/Backup_unassigned.xml").exists());
		// No first session folder may exist, which shows the node was not backed up.
		assertFalse(new File(share.getDestination(), "S0000000001").exists());
	}
}
