/*
 * Tests the cloud validation of a virtual standby plan, built on the cloud, agent and driver site
 * that CloudStandby sets up. The setup copies the node's failover and replication scripts into a
 * plan; the accessors reach the single EC2 entry of each. The first test breaks one setting at a
 * time and checks the error code that validation raises. The other tests cover a monitor that
 * reports a different instance, and a driver download being kept or dropped depending on its
 * checksum argument.
 */
package com.ca.arcflash.ha.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ca.arcflash.ha.model.JobScriptCombo;
import com.ca.arcflash.ha.webservice.MonitorWebClientManager;
import com.ca.arcflash.jobscript.failover.AmazonEC2;
import com.ca.arcflash.jobscript.failover.AmazonEC2NetworkAdapter;
import com.ca.arcflash.jobscript.heartbeat.HeartBeatJobScript;
import com.ca.arcflash.jobscript.replication.AmazonEC2Storage;
import com.ca.arcflash.webservice.AgentPeer;
import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.WebServiceFactory;
import com.ca.arcflash.webservice.data.ServerCloudInfo;
import com.ca.arcflash.webservice.replication.CloudStandby;
import com.ca.arcflash.webservice.service.ServiceException;

public class VCMPolicyCloudUtilsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private CloudStandby node;
	private JobScriptCombo plan;

	@Before
	public void setUp() throws Exception {
		// Starting the node also loads CloudStandby, whose static block publishes the driver site
		// property used by the download test.
		node = new CloudStandby(folder);
		plan = new JobScriptCombo();
		plan.setFailoverJobScript(node.failoverScript());
		plan.setRepJobScript(node.replicationScript());
	}

	private AmazonEC2 ec2() {
		// CloudStandby adds exactly one AmazonEC2 mechanism, so index 0 is the one the validation
		// reads.
		return (AmazonEC2) plan.getFailoverJobScript().getFailoverMechanism().get(0);
	}

	private AmazonEC2Storage storage() {
		return (AmazonEC2Storage) plan.getRepJobScript().getReplicationDestination().get(0);
	}

	/**
	 * Fails if validation passes, and otherwise requires this exact error code, so a refusal for a
	 * different reason also fails.
	 */
	private void assertRefused(String errorCode) throws Exception {
		try {
			VCMPolicyCloudUtils.validateCloud(plan);
			fail("validated");
		} catch (ServiceException e) {
			assertEquals(errorCode, e.getErrorCode());
		}
	}

	@Test
	public void validateCloudChecksAccountProxyInstanceSubnetsAndSecurityGroup() throws Exception {
		// The untouched plan must validate, so each later refusal is caused only by the single
		// setting changed before it.
		assertNotNull(VCMPolicyCloudUtils.validateCloud(plan));

		storage().setSecretKey("WRONG");
		assertRefused(FlashServiceErrorCode.VCM_VSB_CLOUD_LOGIN_ERROR);
		// Each broken setting is restored before the next one is broken, so every check isolates
		// one fault.
		storage().setSecretKey("SECRET");

		ec2().setProxyInstanceID("i-none");
		assertRefused(FlashServiceErrorCode.VCM_VSB_CLOUD_PROXY_INSTANCE_ERROR);
		ec2().setProxyInstanceID(node.proxyId);

		// The proxy instance sits in subnet-a, which is in us-east-1a, so naming us-east-1b is
		// refused.
		ec2().setAvailibilityZone("us-east-1b");
		assertRefused(FlashServiceErrorCode.VCM_VSB_CLOUD_PROXY_INSTANCE_AVAILZONE_ERROR);
		ec2().setAvailibilityZone("us-east-1a");

		((AmazonEC2NetworkAdapter) ec2().getNetworkAdapters().get(0)).setSubnetID("subnet-b");
		assertRefused(FlashServiceErrorCode.VCM_VSB_CLOUD_VPCSUBNET_AVAILZONE_ERROR);
		((AmazonEC2NetworkAdapter) ec2().getNetworkAdapters().get(0)).setSubnetID("subnet-a");

		// No such group exists in the cloud. It is the last check, so it is not restored; the
		// setup rebuilds the plan for the next test.
		storage().setVmSecurityGroupID("sg-none");
		assertRefused(FlashServiceErrorCode.VCM_VSB_CLOUD_SECURITY_GROUP_ERROR);
	}

	@Test
	public void validateCloudInstanceRefusesAMonitorOnAnotherInstance() throws Exception {
		// A peer whose reported instance id, i-other, differs from the plan's proxy instance.
		AgentPeer other = new AgentPeer(null, null, null, "6", "0");
		other.getVersionInfo().setServerCloudInfo(new ServerCloudInfo());
		other.getVersionInfo().getServerCloudInfo().setInstanceId("i-other");
		// Registered under the host and port that the heartbeat script names below, so the monitor
		// proxy resolves to this peer.
		WebServiceFactory.addPeer("other", 8014, other);
		HeartBeatJobScript heartBeat = new HeartBeatJobScript();
		heartBeat.setHeartBeatMonitorHostName("other");
		heartBeat.setHeartBeatMonitorPort(8014);
		try {
			VCMPolicyCloudUtils.validateCloudInstance(plan.getRepJobScript(), null,
					MonitorWebClientManager.getMonitorWebClientProxy(heartBeat));
			fail("validated");
		} catch (ServiceException e) {
			assertEquals(FlashServiceErrorCode.VCM_VSB_CLOUD_PROXY_INSTANCE_NOT_MATCH, e.getErrorCode());
		}
	}

	@Test
	public void aDriverDownloadIsKeptOnlyWhenItsChecksumMatchesOrIsUnknown() throws Exception {
		// Served by the local HTTP server in CloudStandby, which sends the MD5 of the zip as its
		// ETag.
		String url = System.getProperty("arcflash.ec2DriverSite") + "/Drivers/Citrix-Win_PV.zip";
		File file = new File(folder.getRoot(), "Citrix-Win_PV.zip");
		// An expected checksum that differs from the served one makes the download fail, and the
		// file must not be left behind.
		assertFalse(VCMCloudManager.downLoadFile(url, file.getPath(), "0123456789abcdef0123456789abcdef", 2));
		assertFalse(file.exists());
		// no checksum from the site's headers
		assertTrue(VCMCloudManager.downLoadFile(url, file.getPath(), "", 2));
		assertTrue(file.isFile());
	}
}
