package com.ca.arcflash.webservice.jobqueue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ListMarshallerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void savedListLoadsBackAndEmptyListDeletesTheFile() throws Exception {
		String path = new File(folder.getRoot(), "queue/jobs.xml").getPath();
		ListMarshaller<String> marshaller = new ListMarshaller<String>(String.class);
		marshaller.saveListToFile(Arrays.asList("job-1", "job-2", "job-3"), path);

		List<String> read = new ArrayList<String>();
		marshaller.readListFromFile(path, read);
		assertEquals(Arrays.asList("job-1", "job-2", "job-3"), read);

		marshaller.saveListToFile(new ArrayList<String>(), path);
		assertFalse(new File(path).exists());
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Test
	public void failedSaveKeepsTheSavedListAndMissingFoldersAreMade() throws Exception {
		String path = new File(folder.getRoot(), "config/queue/jobs.xml").getPath();
		ListMarshaller<String> marshaller = new ListMarshaller<String>(String.class);
		marshaller.saveListToFile(Arrays.asList("job-1"), path);
		List unbindable = new ArrayList();
		unbindable.add(new Thread());
		marshaller.saveListToFile(unbindable, path);

		List<String> read = new ArrayList<String>();
		marshaller.readListFromFile(path, read);
		assertEquals(Arrays.asList("job-1"), read);
	}

	@Test
	public void unreadableFileIsLoggedWithItsCause() throws Exception {
		File file = folder.newFile("jobs.xml");
		java.nio.file.Files.write(file.toPath(), "<List><ListItem>".getBytes());
		final List<LoggingEvent> errors = new ArrayList<LoggingEvent>();
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				errors.add(event);
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		};
		Logger.getLogger(ListMarshaller.class).addAppender(appender);
		try {
			new ListMarshaller<String>(String.class).readListFromFile(file.getPath(), new ArrayList<String>());
		} finally {
			Logger.getLogger(ListMarshaller.class).removeAppender(appender);
		}
		assertNotNull(errors.get(0).getThrowableInformation());
	}
}
