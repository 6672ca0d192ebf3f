package com.ca.arcflash.webservice.service.validator;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.data.backup.BackupConfiguration;
import com.ca.arcflash.webservice.data.backup.BackupRPSDestSetting;
import com.ca.arcflash.webservice.data.backup.RpsPolicy4D2D;
import com.ca.arcflash.webservice.service.ServiceException;
import com.ca.arcflash.webservice.service.rps.SettingsService;

/**
 * Checks backup configurations.
 */
public class BackupConfigurationValidator {
	/**
	 * The longest path the native engine takes.
	 */
	public static final int MAX_PATH = 260;

	/**
	 * A local or share destination must be given; the value is the length left for the paths
	 * under it.
	 */
	public int validate(BackupConfiguration configuration) throws ServiceException {
		// The destination may be null here when the type is neither D2D nor RPS.
		String destination = configuration.getDestination();
		// Only isD2dOrRPSDestType destinations must be non-empty; for other types a null
		// destination counts as length 0.
		if (configuration.isD2dOrRPSDestType() && StringUtil.isEmptyOrNull(destination)) {
			throw new ServiceException("", FlashServiceErrorCode.Common_NullParameter);
		}
		// For example, "D:\backup" has 9 characters and leaves 260 - 9 = 251 for the paths under
		// it.
		return MAX_PATH - (destination == null ? 0 : destination.length());
	}

	/**
	 * The recovery point server plan the setting names.
	 */
	public RpsPolicy4D2D validateBackupRPSSetting(BackupRPSDestSetting setting) throws ServiceException {
		// A missing setting or host fails here, before the recovery point server is asked.
		if (setting == null || setting.getRpsHost() == null) {
			throw new ServiceException("", FlashServiceErrorCode.Common_NullParameter);
		}
		// The plan lookup is left to SettingsService, and its ServiceException reaches the caller.
		return SettingsService.instance().checkRPS4Backup(setting);
	}
}
