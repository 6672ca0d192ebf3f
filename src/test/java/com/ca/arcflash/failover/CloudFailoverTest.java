/*
 * Tests failover of a cloud standby against an in-memory cloud and a local GreenMail SMTP server.
 * Before each test, a CloudStandby fixture in a temporary folder takes two backups, and the
 * replicated VM's id is read from the replication script. An alert script that mails failover
 * failures to the local server is also installed; after each test the mail server is stopped. The
 * tests check failover return codes (0 on the paths expected to succeed, 1 on those expected to
 * fail), the instance's state, disk data and network interfaces, counters of driver injections and
 * downloads, leftover volumes and the alert mails sent.
 */
package com.ca.arcflash.failover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXB;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.arcserve.cloud.CloudProviderFactory;
import com.arcserve.cloud.ICloudStorage;
import com.arcserve.cloud.InMemoryCloud;
import com.arcserve.cloud.model.CloudCredentials;
import com.arcserve.cloud.model.CloudProvider;
import com.arcserve.cloud.model.compute.CloudBlockDeviceMapping;
import com.arcserve.cloud.model.compute.CloudInstance;
import com.arcserve.cloud.model.compute.CloudInstanceState;
import com.ca.arcflash.failover.model.ADRConfigure;
import com.ca.arcflash.failover.model.ADRConfigureFactory;
import com.ca.arcflash.failover.model.Disk;
import com.ca.arcflash.ha.model.CloudDiskSnapshotInfo;
import com.ca.arcflash.ha.model.manager.CloudSnapshotModelManager;
import com.ca.arcflash.ha.utils.VCMCloudManager;
import com.ca.arcflash.jobscript.alert.AlertJobScript;
import com.ca.arcflash.jobscript.alert.AlertType;
import com.ca.arcflash.jobscript.alert.EmailModel;
import com.ca.arcflash.jobscript.failover.FailoverJobScript;
import com.ca.arcflash.jobscript.failover.IPAddressInfo;
import com.ca.arcflash.jobscript.failover.IPSetting;
import com.ca.arcflash.webservice.jni.NativeFacadeImpl;
import com.ca.arcflash.webservice.replication.CloudStandby;
import com.ca.arcflash.webservice.service.HAService;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public class CloudFailoverTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A new fixture is built before each test, in that test's own temporary folder.
	 */
	private CloudStandby node;
	private String vmId;
	private GreenMail mail;

	@Before
	public void replicateTwoBackups() throws Exception {
		node = new CloudStandby(folder);
		node.backup();
		node.backup();
		// The first replication destination's VM UUID is the id that InMemoryCloud.instance is
		// later queried with.
		vmId = HAService.getInstance().getReplicationJobScript(node.afGuid).getReplicationDestination().get(0).getVmUUID();
		// The alert settings below take the SMTP port from this server after it has started, so
		// start must come first.
		mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		AlertJobScript alert = new AlertJobScript();
		alert.setAFGuid(node.afGuid);
		// Only failover failures are subscribed, so the mails the alert test waits for come from
		// failed failovers.
		alert.getAlerts().add(AlertType.FailoverFailure);
		alert.setEmailModel(new EmailModel());
		alert.getEmailModel().setSMTP("127.0.0.1");
		alert.getEmailModel().setSmptPort(mail.getSmtp().getPort());
		alert.getEmailModel().setFromAddress("agent@example.com");
		alert.getEmailModel().setRecipients(new String[] { "admin@example.com" });
		HAService.getInstance().setAlertJobScript(alert);
	}

	@After
	public void stopMail() {
		mail.stop();
	}

	/**
	 * Returns the text stored in the volume mapped at the device name, decoded with the platform
	 * charset. Returns null when the instance has no such mapping.
	 */
	private static String data(CloudInstance vm, String device) {
		for (CloudBlockDeviceMapping mapping : vm.getBlockMapping()) {
			if (mapping.getDeviceName().equals(device)) {
				return new String(InMemoryCloud.volumeData(mapping.getVolumeId()));
			}
		}
		return null;
	}

	@Test
	public void failoverPowersTheStandbyOnWithItsIPSettingsAndDrivers() throws Exception {
		FailoverJobScript script = node.failoverScript();
		script.setPowerOnWithIPSettings(true);
		// Two IP settings, both in subnet-a. The empty address makes the first one DHCP, and the
		// second is a static 10.0.1.20.
		for (String ip : new String[] { "", "10.0.1.20" }) {
			IPSetting setting = new IPSetting();
			setting.setDhcp(ip.isEmpty());
			setting.setSubnetId("subnet-a");
			IPAddressInfo address = new IPAddressInfo();
			address.setIp(ip);
			setting.getIpAddresses().add(address);
			script.getIpSettings().add(setting);
		}
		HAService.getInstance().setFailoverJobScript(script);
		// Injection and request counts are compared as differences from a baseline, not as
		// absolute values.
		int injections = NativeFacadeImpl.getCloudDriverInjections().size();

		assertEquals(0, HAService.getInstance().failover(node.afGuid, null));
		CloudInstance vm = InMemoryCloud.instance(vmId);
		assertEquals(CloudInstanceState.Running, vm.getState());
		// With no session given, the later of the two backups, S0000000002, is restored, as the
		// boot disk's data shows.
		assertEquals("disk 0 at S0000000002", data(vm, "/dev/sda1"));
		assertEquals(2, vm.getNetworkInterfaces().size());
		// The static address is on the second interface, in the same order as the IP settings.
		assertEquals("10.0.1.20", vm.getNetworkInterfaces().get(1).getPrivateIpAddresses().get(0));
		assertEquals(injections + 1, NativeFacadeImpl.getCloudDriverInjections().size());
		assertTrue(node.activityLog().contains("Powered on the virtual machine agent1-standby."));

		// an earlier session, from its bootable snapshots; the driver cache is current
		int requests = CloudStandby.driverRequests.get();
		// The instance is forced back to Running, so this failover must stop it first; the
		// activity log check below confirms that.
		InMemoryCloud.setInstanceState(vmId, CloudInstanceState.Running);
		String first = sessionGuid(1);
		assertEquals(0, HAService.getInstance().failover(node.afGuid, first));
		vm = InMemoryCloud.instance(vmId);
		assertEquals("disk 0 at S0000000001", data(vm, "/dev/sda1"));
		// With the cache current this failover makes three driver requests. After a package is
		// deleted below, the next failover makes four, one more for the download.
		assertEquals(requests + 3, CloudStandby.driverRequests.get());
		assertTrue(node.activityLog().contains("Stopped the virtual machine agent1-standby."));

		// a driver package gone from the cache is downloaded again
		java.nio.file.Files.walk(folder.getRoot().toPath()).filter(path -> path.toString().endsWith("Citrix-Win_PV.zip"))
				.forEach(path -> path.toFile().delete());
		requests = CloudStandby.driverRequests.get();
		InMemoryCloud.setInstanceState(vmId, CloudInstanceState.Running);
		assertEquals(0, HAService.getInstance().failover(node.afGuid, first));
		assertEquals(requests + 4, CloudStandby.driverRequests.get());
		// Each of the three failovers injected drivers once, hence injections + 3.
		assertEquals(injections + 3, NativeFacadeImpl.getCloudDriverInjections().size());
	}

	@Test
	public void failoverFromASessionWithAMissingSnapshotDeletesTheDisksItCreated() throws Exception {
		// session 1 gets a second disk whose snapshot is gone; its first disk is created before
		ICloudStorage storage = CloudProviderFactory.getCloudStorageProviderImpl(CloudProvider.AMAZON);
		CloudCredentials credentials = new CloudCredentials();
		credentials.setClientID("AKID");
		credentials.setClientKey("SECRET");
		storage.connect(credentials, null);
		// The snapshot model and ADR configuration are edited under the storage prefix taken from
		// the failover script, so the failover reads the edited copies.
		String prefix = VCMCloudManager.getCloudSnapshotStoragePrefix(node.failoverScript());
		CloudSnapshotModelManager model = new CloudSnapshotModelManager(storage, prefix);
		CloudDiskSnapshotInfo lost = new CloudDiskSnapshotInfo();
		lost.setDiskNumber(1);
		lost.setDiskSignature("5E6F7A8B");
		lost.setSnapshotId("snap-gone");
		lost.setbootableSnapshotId("snap-gone");
		// The lost disk is added to the first VM snapshot of the model, which the test treats as
		// session 1's.
		model.getSnapshotInfo().getVmSnapshots().first().getDiskSnapshots().add(lost);
		model.saveVMSnapshotToStorage();
		// Session 1's ADR file name is S0000000001, a dash, the session GUID, then
		// -AdrConfigure.xml.
		String adr = "S0000000001-" + sessionGuid(1) + "-AdrConfigure.xml";
		ADRConfigure machine = ADRConfigureFactory.parseADRConfigureXML(VCMCloudManager.getFileFromStorage(storage, prefix, adr));
		Disk disk = new Disk();
		disk.setDiskNumber(1);
		disk.setSignature("5E6F7A8B");
		disk.setPartitionType("0");
		// Adding disk 1 to the machine makes failover look for its snapshot, snap-gone, which does
		// not exist.
		machine.getDisks().add(disk);
		File file = folder.newFile("AdrConfigure.xml");
		JAXB.marshal(machine, file);
		VCMCloudManager.uploadToCloud(storage, prefix, file.getPath(), adr);
		// Counted before failover. An equal count afterwards shows that the disk created for disk
		// 0 was deleted again when the failover failed.
		int volumes = InMemoryCloud.volumes().size();

		assertEquals(1, HAService.getInstance().failover(node.afGuid, sessionGuid(1)));
		assertEquals(volumes, InMemoryCloud.volumes().size());
	}

	private String sessionGuid(int session) throws Exception {
		java.util.Properties properties = new java.util.Properties();
		// Session folders are S plus the number padded to ten digits, so session 1 is S0000000001.
		try (java.io.FileInputStream in = new java.io.FileInputStream(new File(node.destination,
				String.format("S%010d/session.properties", session)))) {
			properties.load(in);
		}
		return properties.getProperty("sessionGuid");
	}

	@Test
	public void failoverFailsOnATerminatedStandbyOrAnUnknownSessionAndSendsTheAlert() throws Exception {
		// An unknown session and a terminated instance each fail with 1, and each should send a
		// failure alert.
		assertEquals(1, HAService.getInstance().failover(node.afGuid, "no-such-session"));
		InMemoryCloud.setInstanceState(vmId, CloudInstanceState.Terminated);
		assertEquals(1, HAService.getInstance().failover(node.afGuid, null));

		// Waits up to 5000 ms for two mails. Only the second subject is checked.
		assertTrue(mail.waitForIncomingEmail(5000, 2));
		List<String> subjects = new ArrayList<String>();
		for (javax.mail.internet.MimeMessage message : mail.getReceivedMessages()) {
			subjects.add(message.getSubject());
		}
		assertTrue(subjects.get(1).startsWith("FailoverFailure"));
	}

	@Test
	public void azureFailoverHasNoCloudInfo() throws Exception {
		// The same standby's failover script is passed to the Azure command, which is expected to
		// return 1.
		assertEquals(1, new AzureFailoverCommand().executeFailover("1", node.failoverScript(), null, false));
	}
}
