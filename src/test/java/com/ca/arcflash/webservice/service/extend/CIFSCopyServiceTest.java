package com.ca.arcflash.webservice.service.extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ca.arcflash.webservice.FlashServiceStarter;
import com.ca.arcflash.webservice.data.archive.ArchiveCloudDestInfo;
import com.ca.arcflash.webservice.data.backup.extend.CIFSBackupConfig;
import com.ca.arcflash.webservice.data.backup.extend.CIFSNode;
import com.ca.arcflash.webservice.data.export.ScheduledExportConfiguration;
import com.ca.arcflash.webservice.data.export.extend.CIFSScheduledExportConfiguration;
import com.ca.arcflash.webservice.scheduler.extend.CIFSBackupJobTest;
import com.ca.arcflash.webservice.service.ServiceException;

public class CIFSCopyServiceTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File data;
	private CIFSCopyService service = CIFSCopyService.getInstance();

	@Before
	public void start() throws Exception {
		CIFSBackupService.getInstance().getBackupSchedule().clear();
		data = folder.newFolder("data");
	}

	static ScheduledExportConfiguration shareCopy(String destination, int interval) {
		ScheduledExportConfiguration copy = new ScheduledExportConfiguration();
		copy.setEnableScheduledExport(true);
		copy.setDestination(destination);
		copy.setDestUserName("domain\\copier");
		copy.setDestPassword("secret");
		copy.setExportInterval(interval);
		copy.setKeepRecoveryPoints(3);
		return copy;
	}

	@Test
	public void copySettingsAreSavedWithTheirPasswordHiddenReadBackAndRemoved() throws Exception {
		CIFSNode share = CIFSBackupJobTest.node(folder, "share");
		CIFSBackupConfig plan = CIFSBackupJobTest.savePlan(data, "copy", System.currentTimeMillis() + 3600 * 1000L,
				true, share);
		FlashServiceStarter.start(data.getPath());
		String copyRoot = new File(folder.getRoot(), "copy").getPath();

		service.saveCopyConfiguration(shareCopy(copyRoot, 2), plan);

		File file = new File(service.getCopyConfigFileName("copy"));
		assertEquals(new File(data, "Configuration/CIFS/CIFSCopy_copy.xml").getPath(), file.getPath());
		String xml = new String(Files.readAllBytes(file.toPath()));
		assertFalse(xml.contains("secret"));
		CIFSScheduledExportConfiguration saved = service.getScheduledExportConfiguration("copy");
		assertEquals("secret", saved.getDestPassword());
		assertEquals(2, saved.getExportInterval());
		assertEquals(copyRoot + "\\" + share.getDestination(), saved.getCopyNodes().get(0).getDestination());
		assertTrue(new File(saved.getCopyNodes().get(0).getDestination()).isDirectory());

		service.removeCopyConfiguration("copy");
		assertFalse(file.exists());
		assertNull(service.getScheduledExportConfiguration("copy"));
	}

	@Test
	public void validationRefusesAnUnreachableShareAndATooLongBucket() throws Exception {
		FlashServiceStarter.start(data.getPath());
		ScheduledExportConfiguration unreachable = shareCopy(new File(folder.getRoot(), "no/such/share").getPath(), 1);
		try {
			service.validateScheduledExportConfiguration(unreachable, "node");
			fail("a share the user cannot reach is refused");
		} catch (ServiceException e) {
			assertTrue(e.getMessage().contains("no/such/share"));
		}
		ScheduledExportConfiguration cloud = shareCopy(null, 1);
		cloud.setCopyToCloud(true);
		ArchiveCloudDestInfo bucket = new ArchiveCloudDestInfo();
		bucket.setcloudVendorType(0L);
		bucket.setcloudBucketName("b123456789b123456789b123456789b123456789b123456789b");
		cloud.setCloudInfo(bucket);
		try {
			service.validateScheduledExportConfiguration(cloud, "node");
			fail("a bucket name over the limit is refused");
		} catch (ServiceException e) {
			assertEquals("Max_length_err", e.getErrorCode());
		}
		bucket.setcloudBucketName("b123456789");
		assertEquals(0, service.validateScheduledExportConfiguration(cloud, "node"));
	}
}
