package com.ca.arcflash.webservice.util;

import org.apache.log4j.Logger;

import com.ca.arcflash.webservice.service.ServiceException;

/**
 * Turns the error codes of a check into those of the call that made it. The restore checks of
 * this service raise the codes a restore submission reports, so they pass unchanged.
 */
public class ConvertErrorCodeUtil {
	private static final Logger logger = Logger.getLogger(ConvertErrorCodeUtil.class);

	/**
	 * Returns the same exception with its error code unchanged; the debug log line is the only
	 * effect.
	 */
	public static ServiceException submitRecoveryVMJobConvert(ServiceException e) {
		logger.debug("Restore submission fails with " + e.getErrorCode());
		return e;
	}
}
