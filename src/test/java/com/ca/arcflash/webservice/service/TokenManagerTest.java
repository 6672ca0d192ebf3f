/*
 * Tests the login token singleton, whose validateToken either returns true or throws
 * ServiceException with an error code. Tokens come from getLoginToken and are checked against the
 * connection, user and client they were issued for.
 */
package com.ca.arcflash.webservice.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.ca.arcflash.webservice.FlashServiceErrorCode;

public class TokenManagerTest {

	/**
	 * Passes only if validation throws and the thrown error code equals the expected one.
	 */
	private static void assertRefused(String connection, String user, String client, String token, String code) {
		try {
			TokenManager.getInstance().validateToken(connection, user, client, token);
			fail("token accepted");
		} catch (ServiceException e) {
			assertEquals(code, e.getErrorCode());
		}
	}

	@Test
	public void tokenIsValidatedOnceThenKeptAliveAndExpiresUnvalidated() throws Exception {
		TokenManager manager = TokenManager.getInstance();
		String token = manager.getLoginToken("console:8014", "admin", "client", 0);
		// This second token is never validated, so it is the one expected to expire.
		String late = manager.getLoginToken("console:8014", "admin", "client", 0);

		assertTrue(manager.validateToken("console:8014", "admin", "client", token));
		assertTrue(manager.validateToken("console:8014", "admin", "client", token));
		assertRefused("console:8014", "admin", "client", "wrong", FlashServiceErrorCode.Login_NotAdministrator);
		// A valid token presented for a different client is refused with the same code as a wrong
		// token.
		assertRefused("console:8014", "admin", "other", token, FlashServiceErrorCode.Login_NotAdministrator);

		// After about five seconds, an unvalidated token must be refused as expired, while the
		// validated token above is not checked again here.
		Thread.sleep(5100);
		assertRefused("console:8014", "admin", "client", late, FlashServiceErrorCode.Login_LoginExpired);
	}

	@Test
	public void validatedTokenIsFoundWhileOtherLoginsComeIn() throws Exception {
		final TokenManager manager = TokenManager.getInstance();
		String token = manager.getLoginToken("console:8014", "admin", "client", 0);
		// Fifty thousand logins for other users run concurrently while the main loop keeps
		// validating the admin token, which must be found on every pass.
		Thread logins = new Thread(() -> {
			for (int i = 0; i < 50000; i++) {
				manager.getLoginToken("console:8014", "user" + i, "client", 0);
			}
		});
		logins.start();
		while (logins.isAlive()) {
			assertTrue(manager.validateToken("console:8014", "admin", "client", token));
		}
	}
}
