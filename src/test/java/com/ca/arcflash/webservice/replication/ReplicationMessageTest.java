/*
 * Checks the replication message lookups: a resource text filled with two session names, the
 * display name of a destination protocol, Unknown for a null protocol, and null for the monitor
 * error code 12.
 */
package com.ca.arcflash.webservice.replication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.ca.arcflash.jobscript.replication.Protocol;

public class ReplicationMessageTest {

	@Test
	public void textsAreFilledWithTheirArguments() {
		assertEquals("Replicating sessions S0000000001 to S0000000004.",
				ReplicationMessage.getResource(ReplicationMessage.REPLICATION_SESSIONS, "S0000000001", "S0000000004"));
		assertEquals("Amazon EC2", ReplicationMessage.getReplicationDestType(Protocol.AmazonEC2));
		assertEquals("Unknown", ReplicationMessage.getReplicationDestType(null));
		assertNull(ReplicationMessage.getMonitorServiceErrorString("12", "vm"));
	}
}
