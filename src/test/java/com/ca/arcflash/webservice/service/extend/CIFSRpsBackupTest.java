/*
 * Checks a plan whose backups go through a RecoveryPointServer registered as host rps9 on port
 * 8014, with policy RPS-PLAN-1 and data store DS-1. The data store's folder is datastore under the
 * temporary root. One test lets the scheduled backup run and checks that the server received the
 * job and that the session landed in the data store folder instead of the node's destination. The
 * other test registers two nodes on the server's policy and unregisters one.
 */
package com.ca.arcflash.webservice.service.extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import javax.xml.bind.JAXB;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ca.arcflash.rps.webservice.data.host.RegisterNodeInfo;
import com.ca.arcflash.rps.webservice.data.host.RpsHost;
import com.ca.arcflash.webservice.FlashServiceStarter;
import com.ca.arcflash.webservice.data.JobMonitor;
import com.ca.arcflash.webservice.data.backup.BackupRPSDestSetting;
import com.ca.arcflash.webservice.data.backup.RpsPolicy4D2D;
import com.ca.arcflash.webservice.data.backup.extend.CIFSBackupConfig;
import com.ca.arcflash.webservice.data.backup.extend.CIFSNode;
import com.ca.arcflash.webservice.scheduler.extend.CIFSBackupJobTest;
import com.ca.arcflash.webservice.service.JobMonitorService;
import com.ca.arcflash.webservice.service.rps.RPSServiceProxyManager;
import com.ca.arcflash.webservice.service.rps.RecoveryPointServer;

/**
 * A plan whose destination is a data store of a recovery point server.
 */
public class CIFSRpsBackupTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * JUnit builds a new instance for each test, so each test starts with a new server whose job
	 * and node lists are its own.
	 */
	private final RecoveryPointServer rps = new RecoveryPointServer("rpsadmin", "rpssecret", "6", "5");

	/**
	 * Adds the policy to the server and registers the server before returning a destination that
	 * points at it. The host's credentials equal the ones the server was built with.
	 */
	private BackupRPSDestSetting rpsDestination() throws Exception {
		RpsPolicy4D2D policy = new RpsPolicy4D2D();
		policy.setPolicyUUID("RPS-PLAN-1");
		policy.setDataStoreName("DS-1");
		policy.setDataStoreDisplayName("store one");
		policy.setDataStoreSharedPath(folder.newFolder("datastore").getPath());
		rps.addPolicy(policy);
		RPSServiceProxyManager.addServer("rps9", 8014, rps);
		RpsHost host = new RpsHost();
		host.setRhostname("rps9");
		host.setPort(8014);
		host.setHttpProtocol(true);
		host.setUsername("rpsadmin");
		host.setPassword("rpssecret");
		BackupRPSDestSetting setting = new BackupRPSDestSetting();
		setting.setRpsHost(host);
		setting.setRPSPolicyUUID("RPS-PLAN-1");
		setting.setRPSDataStore("DS-1");
		setting.setRPSDataStoreDisplayName("store one");
		return setting;
	}

	@Test
	public void backupGoesToTheServerAndRunsHereWhenItCallsBack() throws Exception {
		File data = folder.newFolder("data");
		CIFSNode share = CIFSBackupJobTest.node(folder, "share");
		CIFSBackupConfig plan = CIFSBackupJobTest.savePlan(data, "rpsplan", System.currentTimeMillis() + 1500, false,
				share);
		// false plus the RPS setting sends the backup to the data store. The plan is rewritten
		// before the start so the service loads it.
		plan.setD2dOrRPSDestType(false);
		plan.setBackupRpsDestSetting(rpsDestination());
		JAXB.marshal(plan, new File(data, "Configuration/CIFS/Backup_rpsplan.xml"));

		FlashServiceStarter.start(data.getPath());

		JobMonitor last = null;
		for (int i = 0; i < 100 && last == null; i++) {
			Thread.sleep(100);
			last = JobMonitorService.getInstance().getLastJobMonitor(share.getNodeUUID(), "91");
		}
		assertNotNull(last);
		assertEquals(10L, last.getJobStatus());
		assertEquals(1, rps.getBackupJobs().size());
		// The server's only backup job carries the same id as the local monitor, and data store
		// DS-1.
		assertEquals(last.getJobId(), rps.getBackupJobs().get(0).getJobId());
		assertEquals("DS-1", rps.getBackupJobs().get(0).getDataStoreUUID());
		// The session is in the data store folder and not in the node's own destination.
		assertTrue(new File(folder.getRoot(), "datastore/S0000000001").isDirectory());
		assertTrue(!new File(share.getDestination(), "S0000000001").exists());
	}

	@Test
	public void planNodesAreRegisteredToTheServerPlanAndUnregistered() throws Exception {
		BackupRPSDestSetting setting = rpsDestination();
		RegisterNodeInfo one = new RegisterNodeInfo();
		one.setClientUUID("node-1");
		RegisterNodeInfo two = new RegisterNodeInfo();
		two.setClientUUID("node-2");
		CIFSBackupService service = CIFSBackupService.getInstance();

		// The service is not started for this test. Both nodes are added to policy RPS-PLAN-1, and
		// unregistering one leaves only node-2.
		service.registerNodeToRPSServer(setting, Arrays.asList(one, two));
		assertEquals(2, rps.getPolicyNodes("RPS-PLAN-1").size());

		service.unRegisterNodeToRPSServer(setting.getRpsHost(), Arrays.asList(one));
		assertEquals(1, rps.getPolicyNodes("RPS-PLAN-1").size());
		assertEquals("node-2", rps.getPolicyNodes("RPS-PLAN-1").get(0).getClientUUID());
	}
}
