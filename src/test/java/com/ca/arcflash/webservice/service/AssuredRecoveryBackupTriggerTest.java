/*
 * Checks that a full backup of this agent launches the assured recovery jobs of the proxies
 * registered against it. The setup writes the backup configuration and the console registration,
 * starts the service, and adds the peers and the Linux server to their factories. It saves an
 * assured recovery task for node agent1 and attaches a Linux proxy. It then fires FullBackupJob on
 * the base scheduler and waits for signs that both proxies were reached: a log line from the
 * Windows side and a launched job recorded by the Linux server.
 */
package com.ca.arcflash.webservice.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import javax.xml.bind.JAXB;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quartz.JobKey;

import com.ca.arcflash.instantvm.SessionInfo;
import com.ca.arcflash.webservice.AgentPeer;
import com.ca.arcflash.webservice.FlashServiceStarter;
import com.ca.arcflash.webservice.WebServiceFactory;
import com.ca.arcflash.webservice.data.ar.ArProxyInfo;
import com.ca.arcflash.webservice.data.backup.BackupConfiguration;
import com.ca.arcflash.webservice.edge.d2dreg.EdgeRegInfo;
import com.ca.arcflash.webservice.scheduler.BackupScheduleTest;
import com.ca.arcserve.linuximaging.webservice.client.BaseWebServiceFactory;
import com.ca.arcserve.linuximaging.webservice.client.LinuxBackupServer;

/**
 * A finished backup of the agent launches the assured recovery jobs of the proxies registered
 * with it: here the Windows proxy is this same program, reached as a peer.
 */
public class AssuredRecoveryBackupTriggerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void finishedBackupLaunchesTheJobsOfTheRegisteredProxies() throws Exception {
		// The host property is set to recovery1, the name under which this program is registered
		// as a peer below.
		System.setProperty("arcflash.host", "recovery1");
		File data = folder.newFolder("data");
		File dest = folder.newFolder("dest");
		// The shared vmFolder of AssuredRecoveryServiceTest is set before its helpers are used.
		AssuredRecoveryServiceTest.vmFolder = folder.newFolder("vm");
		BackupScheduleTest.saveConfiguration(new BackupConfiguration(),
				new File(data, "Configuration/BackupConfiguration.xml"), dest.getPath());
		EdgeRegInfo reg = new EdgeRegInfo();
		reg.setEdgeUUID("EDGE-1");
		JAXB.marshal(reg, new File(data, "Configuration/EdgeRegistration_CentralManagement.xml"));
		FlashServiceStarter.start(data.getPath());
		WebServiceFactory.addPeer("recovery1", 8014, AssuredRecoveryServiceTest.thisServer());
		// agent1 is registered with a null login id.
		WebServiceFactory.addPeer("agent1", 8014, new AgentPeer("admin", "secret", null, "6", "5"));
		LinuxBackupServer linux = new LinuxBackupServer("root", "pw", "KEY-1");
		BaseWebServiceFactory.addServer("linux1", 8018, linux);

		SessionInfo session = new SessionInfo();
		session.setBackupDestination(dest.getPath());
		String thisNode = CommonService.getInstance().getNodeUUID();
		// Saving the task for agent1 with this node's UUID must return no error codes.
		assertEquals(Collections.emptyList(), AssuredRecoveryServiceTest.codes(AssuredRecoveryService.getInstance()
				.saveAssuredRecoveryConfiguration(AssuredRecoveryServiceTest.task("TASK-B", 1, session,
						AssuredRecoveryServiceTest.today(), AssuredRecoveryServiceTest.node(thisNode, "agent1")),
						"EDGE-1")));
		ArProxyInfo linuxProxy = new ArProxyInfo();
		linuxProxy.setNodeName("linux1");
		linuxProxy.setPort(8018);
		linuxProxy.setProtocol("http");
		linuxProxy.setLoginUUID("KEY-1");
		linuxProxy.setLinuxNode(true);
		// The Linux proxy is attached to this node under task TASK-L.
		AssuredRecoveryService.getInstance().updateArProxy(linuxProxy, thisNode, "TASK-L", true);

		// Fires the stored FullBackupJob at once instead of waiting for its schedule.
		BaseService.getScheduler().triggerJob(new JobKey("FullBackupJob"));

		File log = new File(data, "Logs/ActivityLog.log");
		// Polls up to 50 times 100 ms for the license failure line about agent1. That line shows
		// the Windows task ran and reached agent1.
		for (int i = 0; i < 50 && !(log.isFile() && new String(Files.readAllBytes(log.toPath()),
				StandardCharsets.UTF_8).contains("The license check for node agent1 failed.")); i++) {
			Thread.sleep(100);
		}
		assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8)
				.contains("The license check for node agent1 failed."));
		// The Linux server must have received exactly one job, carrying the backup destination.
		assertEquals(Arrays.asList(dest.getPath()), linux.getLaunchedArJobs());
	}
}
