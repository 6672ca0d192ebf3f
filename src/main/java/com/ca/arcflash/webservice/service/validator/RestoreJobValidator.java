package com.ca.arcflash.webservice.service.validator;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.data.restore.RestoreJob;
import com.ca.arcflash.webservice.service.ServiceException;

/**
 * Checks restore jobs: the recovery point to restore and where it goes must be given.
 */
public class RestoreJobValidator {

	public void validate(RestoreJob job) throws ServiceException {
		// The session path and the destination path must both be non-null and non-empty. Either
		// one missing fails with Common_NullParameter.
		if (StringUtil.isEmptyOrNull(job.getSessionPath()) || StringUtil.isEmptyOrNull(job.getDestinationPath())) {
			throw new ServiceException("", FlashServiceErrorCode.Common_NullParameter);
		}
	}
}
