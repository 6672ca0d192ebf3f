/*
 * Exercises the cloud snapshot model manager against an in-memory cloud reached through the Amazon
 * storage provider. Each test connects a fresh storage in the setup, builds managers on a storage
 * path, and then saves the snapshot model and reads it back through a second manager on the same
 * path. One test checks that reloading restores the VM id and that recomposing orders the sessions
 * and rebuilds their parent links. The other saves two models concurrently under different paths
 * and checks that neither reads back the other's VM id.
 */
package com.ca.arcflash.ha.model.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;

import com.arcserve.cloud.CloudProviderFactory;
import com.arcserve.cloud.ICloudStorage;
import com.arcserve.cloud.InMemoryCloud;
import com.arcserve.cloud.model.CloudCredentials;
import com.arcserve.cloud.model.CloudProvider;
import com.ca.arcflash.ha.model.CloudSnapshotSessionInfo;

public class CloudSnapshotModelManagerTest {
	private ICloudStorage storage;

	@Before
	public void connect() throws Exception {
		// Clears the in-memory cloud, which is shared state, so objects saved by an earlier test
		// are not reloaded here.
		InMemoryCloud.reset();
		InMemoryCloud.addAccount("AKID", "SECRET");
		storage = CloudProviderFactory.getCloudStorageProviderImpl(CloudProvider.AMAZON);
		CloudCredentials credentials = new CloudCredentials();
		credentials.setClientID("AKID");
		credentials.setClientKey("SECRET");
		// The credentials must match the account added above, or the connection has no account to
		// log in to.
		storage.connect(credentials, null);
	}

	/**
	 * Builds a session whose GUID is derived from its name. The parent SID "7" is set only to be
	 * overwritten: after recomposition the first session's parent is null, so the test fails if
	 * the stale value survives.
	 */
	private static CloudSnapshotSessionInfo session(String name, String vmSid) {
		CloudSnapshotSessionInfo session = new CloudSnapshotSessionInfo();
		session.setSessionName(name);
		session.setSessionGUID(name + "-guid");
		session.setVmSid(vmSid);
		session.setParentVmSid("7");
		return session;
	}

	@Test
	public void snapshotInfoIsSavedReloadedAndRechained() throws Exception {
		// A manager on a path with nothing saved starts with an empty snapshot list.
		CloudSnapshotModelManager manager = new CloudSnapshotModelManager(storage, "node/us-east-1/us-east-1a");
		assertTrue(manager.getSnapshotInfo().getVmSnapshots().isEmpty());

		manager.getSnapshotInfo().setVmId("i-1");
		// Added out of name order. After reload and recompose, the sessions come back ordered 001,
		// 002, 003, and each parent is the previous session's VM SID: null, then "2", then "3".
		manager.getSnapshotInfo().getVmSnapshots().add(session("S0000000003", "4"));
		manager.getSnapshotInfo().getVmSnapshots().add(session("S0000000001", "2"));
		manager.getSnapshotInfo().getVmSnapshots().add(session("S0000000002", "3"));
		manager.saveVMSnapshotToStorage();

		CloudSnapshotModelManager reloaded = new CloudSnapshotModelManager(storage, "node/us-east-1/us-east-1a");
		assertEquals("i-1", reloaded.getSnapshotInfo().getVmId());
		// Recomposition is expected to report success.
		assertTrue(reloaded.recomposeVMSnapshotParentSid());
		CloudSnapshotSessionInfo[] sessions = reloaded.getSnapshotInfo().getVmSnapshots().toArray(new CloudSnapshotSessionInfo[0]);
		assertEquals("S0000000001", sessions[0].getSessionName());
		assertNull(sessions[0].getParentVmSid());
		assertEquals("2", sessions[1].getParentVmSid());
		assertEquals("3", sessions[2].getParentVmSid());
		// All three sessions survive both the reload and the recomposition.
		assertEquals(3, reloaded.getVMSnapshot().length);
	}

	@Test
	public void twoVMsSavedTogetherKeepEachTheirOwnModel() throws Exception {
		// Worker threads cannot fail the test directly, so their exceptions and assertion errors
		// are collected in a thread-safe list and checked after both threads are joined.
		List<Thread> threads = new ArrayList<Thread>();
		List<Exception> failures = new CopyOnWriteArrayList<Exception>();
		for (String vm : new String[] { "i-1", "i-2" }) {
			// Each VM gets its own storage path, so a reload that returns the other VM's id means
			// the two saves interfered.
			CloudSnapshotModelManager manager = new CloudSnapshotModelManager(storage, "node-" + vm);
			manager.getSnapshotInfo().setVmId(vm);
			threads.add(new Thread(() -> {
				for (int i = 0; i < 20; i++) {
					try {
						manager.saveVMSnapshotToStorage();
						assertEquals(vm, new CloudSnapshotModelManager(storage, "node-" + vm).getSnapshotInfo().getVmId());
					} catch (Exception | AssertionError e) {
						// Wrapping lets assertion errors, which are not Exceptions, go into the
						// same list.
						failures.add(new Exception(e));
					}
				}
			}));
		}
		for (Thread thread : threads) {
			thread.start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		// The failure list is the assertion message, so any interference shows its causes in the
		// test report.
		assertTrue(failures.toString(), failures.isEmpty());
	}
}
