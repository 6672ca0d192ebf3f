/*
 * Tests the list marshaller: a saved list reads back in order, saving an empty list deletes the
 * file, and a save that cannot be marshalled leaves the earlier file intact.
 */
package com.ca.arcflash.webservice.jobqueue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ListMarshallerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void savedListLoadsBackAndEmptyListDeletesTheFile() throws Exception {
		// The queue subfolder does not exist yet, so the save has to create it for the read back
		// to succeed.
		String path = new File(folder.getRoot(), "queue/jobs.xml").getPath();
		ListMarshaller<String> marshaller = new ListMarshaller<String>(String.class);
		marshaller.saveListToFile(Arrays.asList("job-1", "job-2", "job-3"), path);

		List<String> read = new ArrayList<String>();
		marshaller.readListFromFile(path, read);
		assertEquals(Arrays.asList("job-1", "job-2", "job-3"), read);

		// An empty list removes the file instead of writing an empty one.
		marshaller.saveListToFile(new ArrayList<String>(), path);
		assertFalse(new File(path).exists());
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Test
	public void failedSaveKeepsTheSavedList() throws Exception {
		String path = new File(folder.getRoot(), "jobs.xml").getPath();
		ListMarshaller<String> marshaller = new ListMarshaller<String>(String.class);
		marshaller.saveListToFile(Arrays.asList("job-1"), path);
		// A raw list smuggles in a Thread, which JAXB cannot bind, so this save cannot be
		// marshalled. It is expected not to throw.
		List unbindable = new ArrayList();
		unbindable.add(new Thread());
		marshaller.saveListToFile(unbindable, path);

		List<String> read = new ArrayList<String>();
		marshaller.readListFromFile(path, read);
		// The earlier content is still there, so a failed save does not replace the last good
		// file.
		assertEquals(Arrays.asList("job-1"), read);
	}
}
