/*
 * Tests client lookups for other agents through AgentServiceProxyManager, and for Linux backup
 * servers through LinuxWebServiceDelegate. Both use in-process servers that are registered in the
 * factories under a host name and port.
 */
package com.ca.arcflash.webservice.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

import com.ca.arcflash.webservice.AgentPeer;
import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.WebServiceClientProxy;
import com.ca.arcflash.webservice.WebServiceFactory;
import com.ca.arcflash.webservice.data.job.rps.BaseJobArgWithSourceInfo;
import com.ca.arcflash.webservice.linux.LinuxWebServiceDelegate;
import com.ca.arcserve.linuximaging.webservice.client.BaseWebServiceFactory;
import com.ca.arcserve.linuximaging.webservice.client.LinuxBackupServer;

/**
 * Clients of other agents and of Linux backup servers.
 */
public class AgentClientsTest {

	@Test
	public void agentClientIsValidatedAndKept() throws Exception {
		// The peer for agent7 is registered with user admin, password secret and login id LOGIN-7.
		WebServiceFactory.addPeer("agent7", 8014, new AgentPeer("admin", "secret", "LOGIN-7", "6", "5"));
		// A client is returned even with the wrong password when the matching login id LOGIN-7 is
		// passed.
		WebServiceClientProxy client = AgentServiceProxyManager.getAgentServiceClient("agent7", "admin", "wrong",
				8014, "http", "LOGIN-7");
		assertNotNull(client);
		// The second lookup must return the very instance kept from the first.
		assertSame(client, AgentServiceProxyManager.getAgentServiceClient("agent7", "admin", "secret", 8014, "http",
				"LOGIN-7"));
		try {
			// A host with no registered peer must fail with Common_CantConnectHost.
			AgentServiceProxyManager.getAgentServiceClient("agent-gone", "admin", "secret", 8014, "http", "");
			fail();
		} catch (ServiceException e) {
			assertEquals(FlashServiceErrorCode.Common_CantConnectHost, e.getErrorCode());
		}
	}

	@Test
	public void linuxDelegateFallsBackThroughTheAddresses() {
		LinuxBackupServer server = new LinuxBackupServer("root", "pw", "KEY-9");
		BaseWebServiceFactory.addServer("10.0.0.9", 8018, server);
		BaseJobArgWithSourceInfo arg = new BaseJobArgWithSourceInfo();
		arg.setLocalD2DName("linux9");
		arg.setLocalD2DProtocol("http");
		arg.setLocalD2DPort(8018);
		arg.setD2dLoginUUID("KEY-9");
		arg.getIpList().addAll(Arrays.asList("10.0.0.8", "10.0.0.9"));

		LinuxWebServiceDelegate delegate = LinuxWebServiceDelegate.getNewDelegate(arg);
		// The launch must return 0, and the server at the second address must record exactly the
		// given path.
		assertEquals(0, delegate.launchHbbuArArJob("\\\\nas\\backups"));
		assertEquals(Arrays.asList("\\\\nas\\backups"), server.getLaunchedArJobs());
	}
}
