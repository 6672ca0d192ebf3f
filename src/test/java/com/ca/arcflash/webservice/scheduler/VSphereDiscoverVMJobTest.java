/*
 * Tests the discovery job that a group plan's scheduled full backup runs. It walks a container in
 * a hypervisor inventory and writes a member configuration for each new VM, skipping AR VMs and
 * excluded VMs or folders. It also backs up the new members, drops members gone from the inventory
 * and reports changes to a registered console. setUp builds the inventory in memory and registers
 * it under VCENTER, and tearDown undoes that and any console registration, as both are static.
 * discover triggers the job and waits for it; launcher, call and list use reflection to run single
 * launcher steps and read their lists.
 */
package com.ca.arcflash.webservice.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.JAXB;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quartz.JobBuilder;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.JobDetailImpl;
import org.quartz.impl.matchers.KeyMatcher;
import org.quartz.listeners.JobListenerSupport;

import com.ca.arcflash.ha.vmwaremanager.CAVMwareInfrastructureManagerFactory;
import com.ca.arcflash.ha.vmwaremanager.VM_Info;
import com.ca.arcflash.ha.vmwaremanager.VMwareInfrastructureEntityInfo;
import com.ca.arcflash.instantvm.AutoProtecteeInfo;
import com.ca.arcflash.webservice.FlashServiceStarter;
import com.ca.arcflash.webservice.data.export.ScheduledExportConfiguration;
import com.ca.arcflash.webservice.data.node.ArcNodeInfo;
import com.ca.arcflash.webservice.data.node.ArcNodeStatus;
import com.ca.arcflash.webservice.data.node.ArcNodeType;
import com.ca.arcflash.webservice.data.vsphere.BackupVM;
import com.ca.arcflash.webservice.data.vsphere.HypervisorEntityChangeInfo;
import com.ca.arcflash.webservice.data.vsphere.VMBackupConfiguration;
import com.ca.arcflash.webservice.data.vsphere.VMInfo;
import com.ca.arcflash.webservice.data.vsphere.VirtualMachine;
import com.ca.arcflash.webservice.edge.d2dreg.EdgeRegInfo;
import com.ca.arcflash.webservice.jni.NativeFacadeImpl;
import com.ca.arcflash.webservice.service.BaseService;
import com.ca.arcflash.webservice.service.NodeStatusService;
import com.ca.arcflash.webservice.service.VSphereService;
import com.ca.arcflash.webservice.toedge.EdgeConsole;
import com.ca.arcflash.webservice.toedge.IEdgeD2DService;
import com.ca.arcflash.webservice.toedge.WebServiceFactory;
import com.ca.arcserve.edge.app.base.serviceexception.EdgeServiceFault;

public class VSphereDiscoverVMJobTest {
	/**
	 * GROUP is the group's instance UUID, and it names both the group's configuration file and its
	 * job group.
	 */
	private static final String GROUP = "9a6f0c1e-7d4b-4c2a-9e8f-000000000001";
	private static final String VM1 = "50170000-0000-4000-8000-000000000001";
	private static final String VM2 = "50170000-0000-4000-8000-000000000002";
	private static final String AR_VM = "50170000-0000-4000-8000-000000000003";
	private static final String EXCLUDED_VM = "50170000-0000-4000-8000-000000000004";
	private static final String VM_IN_EXCLUDED_FOLDER = "50170000-0000-4000-8000-000000000005";
	private static final String VCENTER = "vcenter.test";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * The data folder handed to FlashServiceStarter; its Configuration subfolder, conf, holds the
	 * plans.
	 */
	private File data;
	private File conf;
	private File dest;
	/**
	 * The Production folder, kept so that a test can take VMs out of the inventory after a
	 * discovery.
	 */
	private VMwareInfrastructureEntityInfo container;

	@Before
	public void setUp() throws Exception {
		BaseService.getScheduler().clear();
		data = folder.newFolder("data");
		conf = new File(data, "Configuration");
		dest = new File(folder.getRoot(), "dest");
		// The inventory is DC, then Production holding web-01, db-01, ar-test marked AR, scratch
		// excluded by UUID, and the Lab folder excluded by its id, which holds lab-01. A discovery
		// is therefore expected to add only web-01 and db-01. The child order matters: index 1 is
		// db-01.
		VMwareInfrastructureEntityInfo root = new VMwareInfrastructureEntityInfo("datacenter-1", "Datacenter", "DC");
		container = new VMwareInfrastructureEntityInfo("group-v100", "Folder", "Production");
		root.getChildren().add(container);
		container.getChildren().add(vm(VM1, "web-01"));
		container.getChildren().add(vm(VM2, "db-01"));
		VMwareInfrastructureEntityInfo arVM = vm(AR_VM, "ar-test");
		arVM.getVmInfo().setARVM(true);
		container.getChildren().add(arVM);
		container.getChildren().add(vm(EXCLUDED_VM, "scratch"));
		VMwareInfrastructureEntityInfo excludedFolder = new VMwareInfrastructureEntityInfo("group-v200", "Folder", "Lab");
		excludedFolder.getChildren().add(vm(VM_IN_EXCLUDED_FOLDER, "lab-01"));
		container.getChildren().add(excludedFolder);
		// Registered with the same credentials that the group plan carries.
		CAVMwareInfrastructureManagerFactory.addServer(VCENTER, "admin", "secret", root);
	}

	@After
	public void tearDown() {
		CAVMwareInfrastructureManagerFactory.removeServer(VCENTER);
		WebServiceFactory.removeConsole("console.test", 8015);
	}

	private static VMwareInfrastructureEntityInfo vm(String uuid, String name) {
		VM_Info info = new VM_Info(uuid, name);
		info.setvmEsxHost("esx-01." + VCENTER);
		// Entity ids are vm- plus the name, and every VM sits on host esx-01.vcenter.test.
		return new VMwareInfrastructureEntityInfo("vm-" + name, info);
	}

	private static AutoProtecteeInfo excluded(String id) {
		AutoProtecteeInfo info = new AutoProtecteeInfo();
		info.setProtecteeID(id);
		// The type follows the id: group-v200 gives Folder, and a VM UUID gives VirtualMachine.
		info.setProtecteeType(id.startsWith("group") ? "Folder" : "VirtualMachine");
		return info;
	}

	/**
	 * Saves the group plan: the container and the hypervisor, and its schedules.
	 */
	private void saveGroupPlan(BackupVM.Type type, String server, String containerID) {
		VMBackupConfiguration plan = new VMBackupConfiguration();
		plan.setPlanName("Auto plan");
		plan.setPlanGUID("plan-1");
		plan.setPlanGlobalGUID("plan-global-1");
		BackupVM group = new BackupVM();
		group.setGroupConfig(true);
		// The group's own UUID is GROUP, while its instance UUID is the container id, such as
		// group-v100, or the host name for a HyperV plan.
		group.setInstanceUUID(containerID);
		group.setGroupInstanceUUID(GROUP);
		// The enum's ordinal is saved, so reordering BackupVM.Type changes what this plan means.
		group.setVmType(type.ordinal());
		group.setEsxServerName(server);
		group.setEsxUsername("admin");
		group.setEsxPassword("secret");
		group.setProtocol("https");
		group.setPort(443);
		group.setDestination(dest.getPath());
		group.setExcludeList(new AutoProtecteeInfo[] { excluded(EXCLUDED_VM), excluded("group-v200") });
		plan.setBackupVM(group);
		BackupScheduleTest.saveConfiguration(plan, new File(conf, "vSphere/" + GROUP + ".xml"), dest.getPath());
	}

	private void registerConsole(EdgeConsole console) {
		EdgeRegInfo reg = new EdgeRegInfo();
		reg.setEdgeWSDL("http://console.test:8015/services/EdgeService?wsdl");
		reg.setEdgeUUID("agent-at-console");
		// The file goes straight into conf, which exists only once saveGroupPlan has created its
		// vSphere subfolder, so each test saves the plan first.
		JAXB.marshal(reg, new File(conf, "EdgeRegistration_vShpereManager.xml"));
		// With null, only the registration is written, and no console answers at that address.
		if (console != null) {
			WebServiceFactory.addConsole("console.test", 8015, console);
		}
	}

	/**
	 * Fires the group's scheduled full backup, the discovery job, and waits for it to end.
	 */
	private void discover() throws Exception {
		Scheduler scheduler = BaseService.getScheduler();
		JobKey key = new JobKey("FullBackupJob", "VSphereBackup-" + GROUP);
		// Checks that the group's full backup job is the discovery job before firing it.
		assertEquals(VSphereDiscoverVMJob.class, scheduler.getJobDetail(key).getJobClass());
		final CountDownLatch done = new CountDownLatch(1);
		// The listener is added before the trigger so the end of the run cannot be missed. It
		// matches only this key and is removed by name, so a later discover can add one with the
		// same name.
		scheduler.getListenerManager().addJobListener(new JobListenerSupport() {
			public String getName() {
				return "discovery";
			}

			public void jobWasExecuted(JobExecutionContext context, JobExecutionException e) {
				done.countDown();
			}
		}, KeyMatcher.keyEquals(key));
		scheduler.triggerJob(key);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		scheduler.getListenerManager().removeJobListener("discovery");
	}

	/**
	 * A launcher for the group as the discovery job makes it, for the steps behind the licence
	 * check.
	 */
	private static Object launcher() throws Exception {
		VirtualMachine vm = new VirtualMachine();
		vm.setVmInstanceUUID(GROUP);
		// The group VM sits under the vm key of the job data, next to jobType 0; the private
		// constructor is opened with setAccessible.
		JobDetailImpl detail = (JobDetailImpl) JobBuilder.newJob(VSphereDiscoverVMJob.class).usingJobData("jobType", 0)
				.build();
		detail.getJobDataMap().put("vm", vm);
		Constructor<VSPhereJobLauncherForGroupOrSingleVM> constructor = VSPhereJobLauncherForGroupOrSingleVM.class
				.getDeclaredConstructor(JobDetailImpl.class);
		constructor.setAccessible(true);
		return constructor.newInstance(detail);
	}

	private static Object call(Object launcher, String method) throws Exception {
		// Only no-argument methods can be called, as no parameter types are given.
		Method m = VSPhereJobLauncherForGroupOrSingleVM.class.getDeclaredMethod(method);
		m.setAccessible(true);
		return m.invoke(launcher);
	}

	@SuppressWarnings("unchecked")
	private static List<VMInfo> list(Object launcher, String name) throws Exception {
		Field field = VSPhereJobLauncherForGroupOrSingleVM.class.getDeclaredField(name);
		field.setAccessible(true);
		return (List<VMInfo>) field.get(launcher);
	}

	private File member(String uuid) {
		return new File(conf, "vSphere/" + uuid + ".xml");
	}

	private String activityLog() throws Exception {
		return new String(Files.readAllBytes(new File(data, "Logs/ActivityLog.log").toPath()));
	}

	private int sessions() {
		// Counts folders named S plus ten digits; File.list returns null while dest does not
		// exist, which counts as zero.
		String[] names = dest.list((dir, name) -> name.matches("S\\d{10}"));
		return names == null ? 0 : names.length;
	}

	@Test
	public void scheduledDiscoveryProtectsNewVMsThenTheLicenceStopsIt() throws Exception {
		saveGroupPlan(BackupVM.Type.VMware, VCENTER, "group-v100");
		ScheduledExportConfiguration export = new ScheduledExportConfiguration();
		export.setDestination(new File(folder.getRoot(), "copies/ga/" + GROUP).getPath());
		export.setEnableScheduledExport(true);
		export.setKeepRecoveryPoints(5);
		export.setExportInterval(3);
		export.setDestUserName("copier");
		new File(conf, "vSphereScheduledExport").mkdirs();
		// The export settings are saved for the container id group-v100.
		JAXB.marshal(export, new File(conf, "vSphereScheduledExport/group-v100.xml"));
		FlashServiceStarter.start(data.getPath());

		discover();
		assertTrue(member(VM1).isFile());
		assertTrue(member(VM2).isFile());
		assertFalse(member(AR_VM).exists());
		assertFalse(member(EXCLUDED_VM).exists());
		assertFalse(member(VM_IN_EXCLUDED_FOLDER).exists());
		BackupVM web = JAXB.unmarshal(member(VM1), VMBackupConfiguration.class).getBackupVM();
		assertEquals(GROUP, web.getGroupInstanceUUID());
		// A member keeps the link to its group and the plan GUID, but it is not a group
		// configuration itself.
		assertFalse(web.isGroupConfig());
		assertEquals("plan-1", JAXB.unmarshal(member(VM1), VMBackupConfiguration.class).getPlanGUID());
		assertTrue(activityLog().contains("Auto protection found the new VM web-01 in Production and added it to plan Auto plan."));
		assertTrue(activityLog().contains("skipped the VM ar-test"));
		// Each new VM gets a copy of the container's export settings, with the destination's last
		// folder changed from the group UUID to the VM's UUID.
		ScheduledExportConfiguration copy = JAXB.unmarshal(new File(conf, "vSphereScheduledExport/" + VM2 + ".xml"),
				ScheduledExportConfiguration.class);
		assertEquals(new File(folder.getRoot(), "copies/ga/" + VM2).getPath(), copy.getDestination());
		assertTrue(copy.isEnableScheduledExport());
		assertEquals(5, copy.getKeepRecoveryPoints());
		assertEquals(3, copy.getExportInterval());
		assertEquals("copier", copy.getDestUserName());
		// One session per new VM, and the native facade also lists one recent backup for each.
		assertEquals(2, sessions());
		for (String vm : new String[] { VM1, VM2 }) {
			assertEquals(1, VSphereService.getInstance().getNativeFacade().getRecentBackupsByServerTime(dest.getPath(),
					null, null, null, -1, -1, null, null, vm).length);
		}

		// A second run is expected to stop at the licence check and add no session.
		discover();
		assertTrue(activityLog().contains("Auto protection of plan Auto plan failed: the licence check failed."));
		assertEquals(2, sessions());
	}

	@Test
	public void vmsAndContainersGoneFromTheInventoryLoseTheirConfigurations() throws Exception {
		saveGroupPlan(BackupVM.Type.VMware, VCENTER, "group-v100");
		FlashServiceStarter.start(data.getPath());
		discover();
		// Removes db-01, child 1 of Production.
		container.getChildren().remove(1);

		// A launcher run directly, outside the scheduler, so that its deletedVMList can be read
		// afterwards.
		Object launcher = launcher();
		call(launcher, "ifVMListChanged");
		assertTrue(member(VM1).isFile());
		assertFalse(member(VM2).exists());
		assertTrue(activityLog().contains("Auto protection removed the VM db-01, which is no longer in Production"));
		assertEquals(VM2, list(launcher, "deletedVMList").get(0).getVmInstanceUUID());

		// A configuration cut short makes the walk throw; the connection and its tree are let go
		// all the same, so the next run reads the inventory anew.
		Files.write(member(VM1).toPath(), "<vmBackupConfiguration>".getBytes());
		call(launcher(), "ifVMListChanged");
		// The cut-short file is removed so that it does not break the next walk.
		member(VM1).delete();
		// The server is registered again with a bare datacenter, so the container itself is gone
		// and the next walk lists the group as deleted.
		CAVMwareInfrastructureManagerFactory.addServer(VCENTER, "admin", "secret",
				new VMwareInfrastructureEntityInfo("datacenter-1", "Datacenter", "DC"));
		launcher = launcher();
		call(launcher, "ifVMListChanged");
		assertEquals(GROUP, list(launcher, "deletedVMList").get(0).getVmInstanceUUID());
	}

	@Test
	public void hyperVGroupProtectsTheVMsOfTheHost() throws Exception {
		// The host's VMs live in the native facade's map, keyed by UUID with the VM name as value.
		// The excluded UUID is put there too, to check the exclude list for this hypervisor type.
		NativeFacadeImpl.addHyperVServer("hyperv.test", "admin", "secret");
		NativeFacadeImpl.getHyperVVMs("hyperv.test").put(VM1, "file-01");
		NativeFacadeImpl.getHyperVVMs("hyperv.test").put(EXCLUDED_VM, "scratch");
		saveGroupPlan(BackupVM.Type.HyperV, "hyperv.test", "hyperv.test");
		EdgeConsole console = new EdgeConsole("agent-at-console");
		registerConsole(console);
		FlashServiceStarter.start(data.getPath());
		discover();
		assertEquals("file-01", JAXB.unmarshal(member(VM1), VMBackupConfiguration.class).getBackupVM().getVmName());
		assertEquals(VM1, console.getChanges().get(0).getVmInfos().get(0).getVmInstanceUUID());
		assertFalse(member(EXCLUDED_VM).exists());
		assertEquals(1, sessions());
	}

	@Test
	public void consoleIsToldOfTheChangesOrTheyWaitForTheNextRun() throws Exception {
		saveGroupPlan(BackupVM.Type.VMware, VCENTER, "group-v100");
		// The file where changes the console could not take wait for the next run.
		File pending = new File(conf, "AutoProtection_" + GROUP + ".xml");
		registerConsole(null);
		FlashServiceStarter.start(data.getPath());
		discover();
		assertTrue(pending.isFile());
		List<VMInfo> waiting = list(launcher(), "newVMList");
		assertEquals(2, waiting.size());
		assertEquals("web-01", waiting.get(0).getVmName());

		EdgeConsole console = new EdgeConsole("agent-at-console");
		registerConsole(console);
		// Deleting the member configurations makes both VMs new again on the next run.
		member(VM1).delete();
		member(VM2).delete();
		discover();
		HypervisorEntityChangeInfo added = console.getChanges().get(0);
		assertEquals(HypervisorEntityChangeInfo.ChangeStatus.ADD_VM, added.getChangeStatus());
		// The first change is an addition with four VM entries, and the waiting file is gone once
		// the console has taken it.
		assertEquals(4, added.getVmInfos().size());
		assertFalse(pending.exists());

		// The console is wrapped so that every call passes through except the auto-protection
		// report, which fails with a fault. The two new VMs are then expected to wait again.
		WebServiceFactory.addConsole("console.test", 8015, Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IEdgeD2DService.class }, (proxy, method, args) -> {
					if (method.getName().equals("addOrDeleteVMForAutoProtection")) {
						throw new EdgeServiceFault("The console is busy");
					}
					return method.invoke(console, args);
				}));
		member(VM1).delete();
		member(VM2).delete();
		discover();
		assertEquals(2, list(launcher(), "newVMList").size());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void connectionIsNotClosedWhileAnotherJobJoinsIt() throws Exception {
		saveGroupPlan(BackupVM.Type.VMware, VCENTER, "group-v100");
		FlashServiceStarter.start(data.getPath());
		discover();
		// The static map holds one locker per server, keyed by name; the one for VCENTER exists
		// after the first discovery.
		Field lockers = VSPhereJobLauncherForGroupOrSingleVM.class.getDeclaredField("vmwareESXLocker");
		lockers.setAccessible(true);
		VSPhereJobLauncherForGroupOrSingleVM.VMWareLocker locker = ((Map<String, VSPhereJobLauncherForGroupOrSingleVM.VMWareLocker>) lockers
				.get(null)).get(VCENTER);
		Object launcher = launcher();
		Thread job = new Thread(() -> {
			try {
				call(launcher, "ifVMListChanged");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// joining signals that the joiner holds the manager lock, and joined lets the joiner go.
		CountDownLatch joining = new CountDownLatch(1);
		CountDownLatch joined = new CountDownLatch(1);
		// Another job in connectToESX, holding the connection's lock as it joins.
		Thread joiner = new Thread(() -> {
			synchronized (locker.vmwareManagerLocker) {
				joining.countDown();
				try {
					joined.await();
				} catch (InterruptedException e) {
				}
			}
		});
		// Holding the root-entity lock keeps the job waiting after it has counted its use of the
		// connection. The loop waits, with no time limit, for that count to reach one.
		synchronized (locker.vmWareRootEntityLocker) {
			job.start();
			while (locker.refToESXConnection != 1) {
				Thread.sleep(10);
			}
			joiner.start();
			// Waits until the joiner holds the manager lock; leaving the block then releases the
			// root-entity lock so the job goes on.
			joining.await();
		}
		// The job is given half a second. It is expected to still be blocked, with the manager
		// still open, while the joiner holds the lock.
		job.join(500);
		assertNotNull(locker.vmwareManager);
		joined.countDown();
		// After the joiner lets go, the job ends, closes the manager and brings the count back to
		// zero.
		job.join();
		assertNull(locker.vmwareManager);
		assertEquals(0, locker.refToESXConnection);
	}

	@Test
	public void planGoneFromTheConsoleRemovesTheGroup() throws Exception {
		saveGroupPlan(BackupVM.Type.VMware, VCENTER, "group-v100");
		EdgeConsole console = new EdgeConsole("agent-at-console");
		// The console reports status 2 for plan-1, and the run is expected to remove the group's
		// configuration and every job in its job group.
		console.setPlanStatus("plan-1", 2);
		registerConsole(console);
		FlashServiceStarter.start(data.getPath());
		discover();
		assertFalse(member(GROUP).exists());
		assertTrue(BaseService.getScheduler().getJobKeys(
				org.quartz.impl.matchers.GroupMatcher.jobGroupEquals("VSphereBackup-" + GROUP)).isEmpty());
	}

	@Test
	public void secondDiscoveryOfARunningGroupDoesNotStart() throws Exception {
		saveGroupPlan(BackupVM.Type.VMware, VCENTER, "group-v100");
		FlashServiceStarter.start(data.getPath());
		// A launcher registered under GROUP in the static running map stands for a discovery
		// already under way. It is removed in finally so that no later test sees it.
		VSPhereJobLauncherForGroupOrSingleVM.runningDiscovJob.put(GROUP,
				(VSPhereJobLauncherForGroupOrSingleVM) launcher());
		try {
			discover();
		} finally {
			VSPhereJobLauncherForGroupOrSingleVM.runningDiscovJob.remove(GROUP);
		}
		assertTrue(activityLog().contains("Auto protection of plan Auto plan is already running."));
		assertFalse(member(VM1).exists());
		// The refused run leaves the group's job scheduled.
		assertNotNull(BaseService.getScheduler().getJobDetail(new JobKey("FullBackupJob", "VSphereBackup-" + GROUP)));
	}

	@Test
	public void pausingTheGroupNodeTakesItsDiscoveryOffTheScheduler() throws Exception {
		saveGroupPlan(BackupVM.Type.VMware, VCENTER, "group-v100");
		FlashServiceStarter.start(data.getPath());
		ArcNodeInfo node = new ArcNodeInfo();
		node.setNodeuuid(GROUP);
		node.setType(ArcNodeType.VM);
		// Pausing unschedules the group's discovery job, and starting the service again must not
		// schedule it back.
		NodeStatusService.getInstance().setNodesStatus(Arrays.asList(node), null, ArcNodeStatus.PAUSED);
		assertNull(BaseService.getScheduler().getJobDetail(new JobKey("FullBackupJob", "VSphereBackup-" + GROUP)));
		FlashServiceStarter.start(data.getPath());
		assertNull(BaseService.getScheduler().getJobDetail(new JobKey("FullBackupJob", "VSphereBackup-" + GROUP)));
		// Resuming schedules the job again; discover fails unless the job is back.
		NodeStatusService.getInstance().setNodesStatus(Arrays.asList(node), null, ArcNodeStatus.ACTIVED);
		discover();
		assertEquals(2, sessions());
	}
}
