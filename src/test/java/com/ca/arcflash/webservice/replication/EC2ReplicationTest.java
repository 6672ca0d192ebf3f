/*
 * Tests replication of backup sessions to a cloud standby instance held by InMemoryCloud. Each
 * test gets a fresh CloudStandby in its own temporary folder and makes backups through it. It then
 * reads the node's replication job script back from HAService and checks the standby instance,
 * volumes, snapshots and bucket objects the cloud holds, along with the node's activity log. Two
 * helpers turn what is on disk and in the cloud into values the tests can compare: a session's
 * GUID from its session.properties, and object keys cut down to their last path segment.
 */
package com.ca.arcflash.webservice.replication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quartz.JobKey;

import com.arcserve.cloud.InMemoryCloud;
import com.arcserve.cloud.model.compute.CloudInstance;
import com.arcserve.cloud.model.compute.CloudInstanceState;
import com.ca.arcflash.jobscript.replication.AmazonEC2Storage;
import com.ca.arcflash.jobscript.replication.ReplicationJobScript;
import com.ca.arcflash.webservice.service.BaseService;
import com.ca.arcflash.webservice.service.HAService;

public class EC2ReplicationTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private CloudStandby node;

	@Before
	public void setUp() throws Exception {
		node = new CloudStandby(folder);
	}

	/**
	 * Reads the GUID of one session folder under the node's destination, named S plus ten
	 * zero-padded digits, so session 2 reads S0000000002/session.properties; a missing file
	 * throws, and a missing key gives null.
	 */
	private String sessionGuid(int session) throws Exception {
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream(new File(node.destination, String.format("S%010d/session.properties", session)))) {
			properties.load(in);
		}
		return properties.getProperty("sessionGuid");
	}

	private List<String> objects() {
		List<String> names = new ArrayList<String>();
		for (String key : InMemoryCloud.objectKeys()) {
			// Keeps the text after the last slash, so a key ending in
			// /S0000000001-g-BackupInfo.XML yields S0000000001-g-BackupInfo.XML; a key with no
			// slash is kept whole, as lastIndexOf gives -1.
			names.add(key.substring(key.lastIndexOf('/') + 1));
		}
		return names;
	}

	@Test
	public void backupsAreReplicatedToTheStandbyInstanceSessionBySession() throws Exception {
		node.backup();
		node.backup();

		ReplicationJobScript script = HAService.getInstance().getReplicationJobScript(node.afGuid);
		String vmId = script.getReplicationDestination().get(0).getVmUUID();
		CloudInstance vm = InMemoryCloud.instance(vmId);
		assertEquals("agent1-standby", vm.getInstanceName());
		assertEquals(CloudInstanceState.Stopped, vm.getState());
		assertTrue(node.activityLog().contains("Creating virtual machine agent1-standby."));
		assertTrue(node.activityLog().contains("Took the snapshots of session S0000000001."));
		assertTrue(node.activityLog().contains("Took the snapshots of session S0000000002."));

		EC2ReplicationCommand command = new EC2ReplicationCommand();
		// Replicated sessions are reported oldest first, one GUID per session.
		assertArrayEquals(new String[] { sessionGuid(1), sessionGuid(2) }, command.getGuidsOfReplicatedSessions(script));
		// the kept volumes of the last session hold its disks; snapshots and bucket objects for both
		String bootVolume = null;
		// The second session's disk 0 is expected to survive on a kept volume, which is found by
		// the text it holds.
		for (String volume : InMemoryCloud.volumes().keySet()) {
			if (new String(InMemoryCloud.volumeData(volume)).equals("disk 0 at S0000000002")) {
				bootVolume = volume;
			}
		}
		assertTrue(bootVolume != null);
		assertEquals(4, InMemoryCloud.snapshots().size());
		// the bucket the replication uses, then the node, region and zone
		String prefix = "/" + node.afGuid + "/us-east-1/us-east-1a/";
		assertTrue(InMemoryCloud.objectKeys().stream().anyMatch(key -> key.endsWith(prefix + "snapshotinfo")));
		assertTrue(InMemoryCloud.objectKeys().stream().anyMatch(key -> key.endsWith(prefix + "repository.xml")));
		// Object names join the session folder, the session GUID and the file name with hyphens,
		// and both sessions leave their files.
		assertTrue(objects().contains("S0000000002-" + sessionGuid(2) + "-AdrConfigure.xml"));
		assertTrue(objects().contains("S0000000001-" + sessionGuid(1) + "-BackupInfo.XML"));

		// a run with no new backup has nothing to replicate
		assertEquals(-1, command.executeReplication(script, node.destinationInfo()));
	}

	@Test
	public void backupsFinishingTogetherAreReplicatedOneAfterTheOtherToOneStandbyVM() throws Exception {
		// Any of the three end messages closes one replication. Split with limit -1 keeps trailing
		// empty pieces, so the piece count is the number of matches plus one, and three pieces
		// mean two replications ended; the loop waits up to 200 rounds of 100 ms.
		String ends = "Replication completed|Replication failed|There is no backup session to replicate";
		// Both backups are fired back to back so that their replications can overlap.
		BaseService.getScheduler().triggerJob(new JobKey("FullBackupJob"));
		BaseService.getScheduler().triggerJob(new JobKey("IncrementalBackupJob"));
		for (int i = 0; i < 200 && node.activityLog().split(ends, -1).length < 3; i++) {
			Thread.sleep(100);
		}

		assertEquals(3, node.activityLog().split(ends, -1).length);
		// Two pieces mean the creation message appears once, so the second replication reuses the
		// standby made by the first.
		assertEquals(2, node.activityLog().split("Creating virtual machine agent1-standby.", -1).length);
		ReplicationJobScript script = HAService.getInstance().getReplicationJobScript(node.afGuid);
		assertArrayEquals(new String[] { sessionGuid(1), sessionGuid(2) },
				new EC2ReplicationCommand().getGuidsOfReplicatedSessions(script));
		assertEquals(4, InMemoryCloud.snapshots().size());
	}

	@Test
	public void replicatedSessionsArePrunedToTheStandbySnapshotCount() throws Exception {
		node.backup();
		node.backup();
		ReplicationJobScript script = HAService.getInstance().getReplicationJobScript(node.afGuid);
		// The count is lowered after both sessions were replicated. The query that follows is
		// expected to see only the newer session, half the snapshots and none of session 1's
		// objects.
		script.setStandbySnapshots(1);

		assertArrayEquals(new String[] { sessionGuid(2) }, new EC2ReplicationCommand().getGuidsOfReplicatedSessions(script));
		assertEquals(2, InMemoryCloud.snapshots().size());
		assertTrue(!objects().contains("S0000000001-" + sessionGuid(1) + "-AdrConfigure.xml"));
	}

	@Test
	public void replicatedSessionsAreQueriedWhileTheSameCommandReplicates() throws Exception {
		node.backup();
		ReplicationJobScript script = HAService.getInstance().getReplicationJobScript(node.afGuid);
		EC2ReplicationCommand command = new EC2ReplicationCommand();
		// Both threads add to this list, hence a copy-on-write list.
		List<Object> results = new CopyOnWriteArrayList<Object>();
		Thread replications = new Thread(() -> {
			for (int i = 0; i < 30; i++) {
				results.add(command.executeReplication(script, node.destinationInfo()));
			}
		});
		replications.start();
		// Queries run without pause for as long as the replication thread lives, so they overlap
		// as many of its 30 runs as possible.
		while (replications.isAlive()) {
			results.add(Arrays.asList(command.getGuidsOfReplicatedSessions(script)));
		}
		List<String> replicated = Arrays.asList(sessionGuid(1));
		// Only two results are allowed: -1 from a run with nothing new, or a list holding just
		// session 1's GUID. Anything left fails the test and is printed as its message.
		results.removeIf(result -> result.equals(-1) || result.equals(replicated));
		assertTrue(results.toString(), results.isEmpty());
	}

	@Test
	public void replicationFailsWithoutNodeOrCloudAccount() throws Exception {
		ReplicationJobScript script = node.replicationScript();
		script.setAFGuid("");
		// Clearing the node GUID alone is expected to make the run return 1.
		assertEquals(1, new EC2ReplicationCommand().executeReplication(script, node.destinationInfo()));

		script = node.replicationScript();
		((AmazonEC2Storage) script.getReplicationDestination().get(0)).setSecretKey("WRONG");
		// A fresh script with a changed secret key must also fail, log the connection failure for
		// the regional endpoint and leave the bucket without any object.
		assertEquals(1, new EC2ReplicationCommand().executeReplication(script, node.destinationInfo()));
		assertTrue(node.activityLog().contains("Failed to connect to the cloud host ec2.us-east-1.amazonaws.com."));
		assertTrue(InMemoryCloud.objectKeys().isEmpty());
	}
}
