/*
 * Starts the service on a temporary data folder, installs the mailbox tool with
 * Office365ToolStandIn and writes its tenant file. It then reads the mailboxes and validates
 * credentials through Office365Service.
 */
package com.ca.arcflash.webservice.service.extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.FlashServiceStarter;
import com.ca.arcflash.webservice.data.backup.extend.Mailbox;
import com.ca.arcflash.webservice.service.ServiceException;

/**
 * The mailboxes of a tenant, read through the mailbox tool of the bin folder.
 */
public class Office365ServiceTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void mailboxesComeSortedByAddressAndOnlyTheAdminIsAccepted() throws Exception {
		FlashServiceStarter.start(folder.newFolder("data").getPath());
		Office365ToolStandIn.install();
		File tenant = Office365ToolStandIn.getTenantFile();
		tenant.getParentFile().mkdirs();
		// The first line holds the admin address and password. Each later line holds a mailbox id,
		// an address and a display name, and the name keeps its spaces, as in "Amy & Co".
		Files.write(tenant.toPath(), Arrays.asList("admin@tenant.test s3cret", "id-3 zed@tenant.test Zed Zee",
				"id-1 amy@tenant.test Amy & Co", "id-2 Bob@tenant.test Bob"));
		Office365Service service = Office365Service.getInstance();

		List<String> addresses = new ArrayList<String>();
		for (Mailbox mailbox : service.getMailboxesFromOffice365ExchangeServer("admin@tenant.test", "s3cret")) {
			addresses.add(mailbox.getEmailGUID() + " " + mailbox.getEmailAddress() + " " + mailbox.getAccountDisplayName());
		}
		// The order ignores case: amy, Bob, zed. A case-sensitive sort would put Bob first, since
		// B sorts before a.
		assertEquals(Arrays.asList("id-1 amy@tenant.test Amy & Co", "id-2 Bob@tenant.test Bob",
				"id-3 zed@tenant.test Zed Zee"), addresses);

		assertTrue(service.validateOffice365ExchangeServer("admin@tenant.test", "s3cret"));
		try {
			service.validateOffice365ExchangeServer("admin@tenant.test", "guess");
			// A wrong password must throw; if it does not, fail raises an AssertionError, which
			// the catch below does not take.
			fail("a wrong password is refused");
		} catch (ServiceException e) {
			assertEquals(FlashServiceErrorCode.OFFICE365_SERVER_VALIDATE_FAIL, e.getErrorCode());
		}
	}
}
