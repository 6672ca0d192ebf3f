/*
 * Tests the XML binding of replication parameter models. One test captures what the Hyper-V
 * model's main method prints and parses it back as a model; the other round-trips a cloud model
 * through JAXB and checks each field.
 */
package com.ca.arcflash.webservice.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;

import javax.xml.bind.JAXB;

import org.junit.Test;

public class ReplicationParameterModelTest {

	@Test
	public void mainPrintsTheModelWithItsSourceItemAndThreeFiles() {
		// System.out is process-wide, so it is restored in finally even if main throws; otherwise
		// later tests would print into this buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			HyperVRepParameterModel.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// The whole captured output must be one marshalled model; any extra printing would break
		// the unmarshal.
		HyperVRepParameterModel model = JAXB.unmarshal(new StringReader(printed.toString()),
				HyperVRepParameterModel.class);
		assertEquals("tests", model.getAfGuid());
		assertEquals(1, model.getpSrcItemList().size());
		SourceItemModel source = model.getpSrcItemList().get(0);
		assertEquals("admin", source.getPwszSFUsername());
		assertEquals(3, source.getFiles().size());
		// The third file's path shows the files keep their order through marshalling.
		assertEquals("3.d2d", source.getFiles().get(2).getFilePath());
		assertEquals("snapshot-1", model.getVmwareRepModel().getSnapshotUrl());
		assertEquals(3, model.getVmwareRepModel().getFiles().size());
	}

	@Test
	public void cloudParametersMarshalAndReadBack() {
		CloudRepParameterModel cloud = new CloudRepParameterModel();
		cloud.setCloudPlatformType(2);
		cloud.setCloudInstanceID("i-0abc");
		cloud.setMonitorInternalIPs(Arrays.asList("10.0.0.4", "10.0.0.5"));
		FileItemModel file = new FileItemModel();
		file.setFilePath("disk0.d2d");
		cloud.setFiles(Arrays.asList(file));
		StringWriter xml = new StringWriter();
		JAXB.marshal(cloud, xml);
		// Whitespace is stripped so that formatting does not matter; this pins the element names
		// and the nesting of the file list.
		assertTrue(xml.toString().replaceAll("\\s", "").contains("<D2DFileList><D2DFile>"));

		// Reading back the marshalled text checks every field set above, including the list of IPs
		// in its order.
		CloudRepParameterModel read = JAXB.unmarshal(new StringReader(xml.toString()), CloudRepParameterModel.class);
		assertEquals(2, read.getCloudPlatformType());
		assertEquals("i-0abc", read.getCloudInstanceID());
		assertEquals(Arrays.asList("10.0.0.4", "10.0.0.5"), read.getMonitorInternalIPs());
		assertEquals("disk0.d2d", read.getFiles().get(0).getFilePath());
	}
}
