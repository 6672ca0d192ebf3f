/*
 * Tests the node status service against a temporary data folder. Before each test, the shared
 * Quartz scheduler is cleared and backup, archive, delete-archive and scheduled-export settings
 * are written, along with one vSphere VM and its export settings. The service is then started on
 * that folder. Each test switches the local agent or the VM between paused, active and initial,
 * then checks the job names left in each scheduler group, the status persisted in NodeStatus.xml
 * and the lines written to the activity log.
 */
package com.ca.arcflash.webservice.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.JAXB;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quartz.JobKey;
import org.quartz.impl.matchers.GroupMatcher;

import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.FlashServiceStarter;
import com.ca.arcflash.webservice.data.ActionResultMessage;
import com.ca.arcflash.webservice.data.ActionResultMessageLevel;
import com.ca.arcflash.webservice.data.archive.ArchiveConfiguration;
import com.ca.arcflash.webservice.data.backup.BackupConfiguration;
import com.ca.arcflash.webservice.data.export.ScheduledExportConfiguration;
import com.ca.arcflash.webservice.data.node.ArcNodeInfo;
import com.ca.arcflash.webservice.data.node.ArcNodeStatus;
import com.ca.arcflash.webservice.data.node.ArcNodeType;
import com.ca.arcflash.webservice.data.vsphere.BackupVM;
import com.ca.arcflash.webservice.data.vsphere.VMBackupConfiguration;
import com.ca.arcflash.webservice.scheduler.BackupScheduleTest;

public class NodeStatusServiceTest {
	/**
	 * Instance UUID of the one VM configured in setUp; its scheduler groups are asserted under the
	 * lower-cased form of this value.
	 */
	private static final String VM = "4217A1B2-0C3D-4E5F-8A9B-0C1D2E3F4A5B";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private File data;
	/**
	 * Every test uses the same singleton, and setUp restarts it on a fresh data folder before any
	 * test touches it.
	 */
	private NodeStatusService service = NodeStatusService.getInstance();

	@Before
	public void setUp() throws Exception {
		// The scheduler is shared and static, so jobs from a previous test would otherwise leak
		// into the job-name sets asserted here.
		BaseService.getScheduler().clear();
		data = folder.newFolder("data");
		File conf = new File(data, "Configuration");
		// The backup destination lies under the temporary root, so nothing is written outside the
		// test folder.
		BackupScheduleTest.saveConfiguration(new BackupConfiguration(), new File(conf, "BackupConfiguration.xml"),
				folder.getRoot() + "/dest");
		// Default archive, delete-archive and scheduled-export settings give startup a file to
		// load for each kind.
		JAXB.marshal(new ArchiveConfiguration(), new File(conf, "ArchiveConfiguration.xml"));
		JAXB.marshal(new ArchiveConfiguration(), new File(conf, "ArchiveDelConfiguration.xml"));
		JAXB.marshal(new ScheduledExportConfiguration(), new File(conf, "ScheduledExportConfiguration.xml"));
		VMBackupConfiguration vm = new VMBackupConfiguration();
		vm.setBackupVM(new BackupVM());
		vm.getBackupVM().setInstanceUUID(VM);
		vm.getBackupVM().setVmName("sql-01");
		// The VM settings file is named after the instance UUID, and its destination is kept apart
		// from the agent's.
		BackupScheduleTest.saveConfiguration(vm, new File(conf, "vSphere/" + VM + ".xml"), folder.getRoot() + "/vm");
		// JAXB writes through a file stream, so this new subdirectory must exist before the VM
		// export settings are marshalled into it.
		new File(conf, "vSphereScheduledExport").mkdirs();
		JAXB.marshal(new ScheduledExportConfiguration(), new File(conf, "vSphereScheduledExport/" + VM + ".xml"));
		// Starting loads every file written above; with these settings the DEFAULT group then
		// holds only the three backup jobs.
		FlashServiceStarter.start(data.getPath());
	}

	/**
	 * Builds a node carrying only a UUID and a type, which is all the status calls in these tests
	 * read.
	 */
	private static ArcNodeInfo node(String uuid, ArcNodeType type) {
		ArcNodeInfo node = new ArcNodeInfo();
		node.setNodeuuid(uuid);
		node.setType(type);
		return node;
	}

	/**
	 * The agent is identified by the local node UUID that CommonService reports.
	 */
	private ArcNodeInfo agent() {
		return node(CommonService.getInstance().getNodeUUID(), ArcNodeType.AGENT);
	}

	/**
	 * Returns the job names in one scheduler group as a set, so assertions do not depend on order;
	 * an absent group gives an empty set.
	 */
	private static Set<String> jobs(String group) throws Exception {
		Set<String> names = new HashSet<String>();
		for (JobKey key : BaseService.getScheduler().getJobKeys(GroupMatcher.jobGroupEquals(group))) {
			names.add(key.getName());
		}
		return names;
	}

	/**
	 * Reads a file under the data folder as text in the platform charset.
	 */
	private String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(data, path).toPath()));
	}

	/**
	 * Pausing the agent must return no messages, empty the DEFAULT group, persist status PR and
	 * log the transition; resuming must schedule seven jobs rather than the three present after
	 * startup.
	 */
	@Test
	public void pauseAndResumeSwitchTheNodesSchedules() throws Exception {
		assertEquals(new HashSet<String>(Arrays.asList("FullBackupJob", "IncrementalBackupJob", "ResyncBackupJob")),
				jobs("DEFAULT"));
		List<ActionResultMessage> messages = service.setNodesStatus(Arrays.asList(agent()), null, ArcNodeStatus.PAUSED);
		assertTrue(messages.isEmpty());
		assertTrue(jobs("DEFAULT").isEmpty());
		assertTrue(read("Configuration/NodeStatus.xml").contains("status=\"PR\""));
		assertTrue(read("Logs/ActivityLog.log").contains(
				"level=0 id=1075445765 The status of node " + com.ca.arcflash.webservice.common.HostNameUtil
						.getLocalHostName() + " changed from Initial, plan running to Paused on the node, plan running."));

		service.setNodesStatus(Arrays.asList(agent()), null, ArcNodeStatus.ACTIVED);
		assertEquals(new HashSet<String>(Arrays.asList("FullBackupJob", "IncrementalBackupJob", "ResyncBackupJob",
				"MergeJob", "ArchiveJob", "DeleteArchiveJob", "CopyJob")), jobs("DEFAULT"));
		assertFalse(service.isNodePaused(null));

		// The VM is resumed first so the pause below starts from a known active state.
		ArcNodeInfo vm = node(VM, ArcNodeType.VM);
		service.setNodesStatus(Arrays.asList(vm), null, ArcNodeStatus.ACTIVED);
		service.setNodesStatus(Arrays.asList(vm), null, ArcNodeStatus.PAUSED);
		assertEquals(ArcNodeStatus.PAUSED, service.getNodeStatus(vm));
		// Pausing the VM empties its backup group; resuming refills it with three jobs plus one
		// merge and one copy job in their own VM groups.
		assertTrue(jobs("VSphereBackup-" + VM.toLowerCase()).isEmpty());
		service.setNodesStatus(Arrays.asList(vm), null, ArcNodeStatus.ACTIVED);
		assertEquals(3, jobs("VSphereBackup-" + VM.toLowerCase()).size());
		assertEquals(Collections.singleton("MergeJob"), jobs("VSphereMerge-" + VM.toLowerCase()));
		assertEquals(Collections.singleton("CopyJob"), jobs("VMCopy-" + VM.toLowerCase()));
		// Switching the VM leaves the agent's seven DEFAULT jobs untouched.
		assertEquals(7, jobs("DEFAULT").size());
		// For a VM, the log names the node by the VM name set in setUp, not by its UUID.
		assertTrue(read("Logs/ActivityLog.log").contains("The status of node sql-01 changed"));
	}

	@Test
	public void resumeAfterAPlanPauseRunsTheNode() throws Exception {
		ArcNodeInfo vm = node(VM, ArcNodeType.VM);
		service.setNodesStatus(Arrays.asList(vm), null, ArcNodeStatus.ACTIVED);
		// This four-flag changeStatus call leaves the VM PAUSED, yet a normal resume afterwards
		// still brings it back to ACTIVED.
		service.changeStatus(vm, false, false, true);
		assertEquals(ArcNodeStatus.PAUSED, service.getNodeStatus(vm));
		service.setNodesStatus(Arrays.asList(vm), null, ArcNodeStatus.ACTIVED);
		assertEquals(ArcNodeStatus.ACTIVED, service.getNodeStatus(vm));
	}

	@Test
	public void invalidNodesAndSwitchingFailuresAreReported() throws Exception {
		// An empty UUID is refused with an ERROR message carrying the invalid-UUID code, the same
		// code given below for a UUID the service does not track.
		List<ActionResultMessage> messages = service.setNodesStatus(Arrays.asList(node("", ArcNodeType.AGENT)), null,
				ArcNodeStatus.PAUSED);
		assertEquals(ActionResultMessageLevel.ERROR, messages.get(0).getLevel());
		assertEquals(Long.parseLong(FlashServiceErrorCode.Common_NodeStatus_Invalid_NodeUUID),
				messages.get(0).getErrorCode());
		messages = service.changeStatus(node("untracked", ArcNodeType.AGENT), ArcNodeStatus.PAUSED);
		assertEquals(Long.parseLong(FlashServiceErrorCode.Common_NodeStatus_Invalid_NodeUUID),
				messages.get(0).getErrorCode());

		// The agent is paused first so the resume below has to rebuild schedules.
		service.changeStatus(agent(), ArcNodeStatus.PAUSED);
		BackupConfiguration config = BackupService.getInstance().getBackupConfiguration();
		// An incremental interval of 0 is written straight to the settings file, which the test
		// expects resume to pick up, so rescheduling fails.
		config.getIncrementalBackupSchedule().setInterval(0);
		JAXB.marshal(config, new File(data, "Configuration/BackupConfiguration.xml"));
		messages = service.changeStatus(agent(), ArcNodeStatus.ACTIVED);
		assertEquals(Long.parseLong(FlashServiceErrorCode.Common_ErrorOccursInService), messages.get(0).getErrorCode());
		// A failed resume must leave the node PAUSED both in memory and in the persisted file.
		assertEquals(ArcNodeStatus.PAUSED, service.getNodeStatus(agent()));
		assertTrue(read("Configuration/NodeStatus.xml").contains("status=\"PR\""));
	}

	@Test
	public void planChangesMoveTheStatusWithoutSwitchingSchedules() throws Exception {
		ArcNodeInfo vm = node(VM, ArcNodeType.VM);
		// These flags move the VM to PAUSED while its three backup jobs stay scheduled, so the
		// status changes without switching schedules.
		service.changeStatus(vm, false, true, true);
		assertEquals(ArcNodeStatus.PAUSED, service.getNodeStatus(vm));
		assertEquals(3, jobs("VSphereBackup-" + VM.toLowerCase()).size());
		service.changeStatus(Arrays.asList(vm), ArcNodeType.VM, false, false, false);
		assertEquals(ArcNodeStatus.ACTIVED, service.getNodeStatus(vm));
		// These flags set the agent back to INITIAL, persisted as IN, and its three startup jobs
		// remain.
		service.changeStatus(agent(), true, false, false);
		assertEquals(ArcNodeStatus.INITIAL, service.getNodeStatus(agent()));
		assertEquals(3, jobs("DEFAULT").size());
		assertTrue(read("Configuration/NodeStatus.xml").contains("status=\"IN\""));
	}

	@Test
	public void queriesAnswerUnknownNodesWithUnknownOrNull() {
		// The VM counts as active right after startup, and a lower-cased UUID with no type still
		// finds it.
		assertEquals(ArcNodeStatus.ACTIVED, service.getNodeStatus(node(VM, ArcNodeType.VM)));
		assertEquals(ArcNodeStatus.ACTIVED, service.getNodeStatus(node(VM.toLowerCase(), null)));
		assertEquals(Arrays.asList(ArcNodeStatus.UNKNOWN, ArcNodeStatus.UNKNOWN, ArcNodeStatus.UNKNOWN),
				service.getNodesStatus(Arrays.asList(node("nope", ArcNodeType.VM), node("", ArcNodeType.AGENT),
						node("nope", ArcNodeType.CIFS))));
		// isNodePaused answers null for an unknown node but false for a null UUID of type AGENT
		// and for the active VM.
		assertNull(service.isNodePaused("nope"));
		assertNull(service.isNodePaused("nope", ArcNodeType.VM));
		assertFalse(service.isNodePaused(null, ArcNodeType.AGENT));
		assertFalse(service.isNodePaused(VM));
	}

	@Test
	public void statusIsKeptAcrossRunsAndForgottenOnClear() throws Exception {
		service.changeStatus(agent(), ArcNodeStatus.PAUSED);
		// Clearing the scheduler and starting again shows that the paused status is reloaded from
		// disk and that no DEFAULT jobs are scheduled for the paused agent.
		BaseService.getScheduler().clear();
		FlashServiceStarter.start(data.getPath());
		assertEquals(ArcNodeStatus.PAUSED, service.getNodeStatus(agent()));
		assertTrue(jobs("DEFAULT").isEmpty());

		// After clearing, the agent reads as UNKNOWN and no AGENT entry remains in the persisted
		// file.
		service.clearNodeStatus(Arrays.asList(CommonService.getInstance().getNodeUUID()), ArcNodeType.AGENT);
		assertEquals(ArcNodeStatus.UNKNOWN, service.getNodeStatus(agent()));
		assertFalse(read("Configuration/NodeStatus.xml").contains("AGENT"));
	}
}
