package com.ca.arcflash.webservice.util;

import java.io.File;

import org.apache.log4j.Logger;

import com.ca.arcflash.webservice.service.ServiceContext;

/**
 * The archive-to-tape settings of VMs, one file per VM in their configuration folder.
 */
public class VSphereArchiveToTapeUtils {
	private static final Logger logger = Logger.getLogger(VSphereArchiveToTapeUtils.class);

	/**
	 * Removes the archive-to-tape settings of the VM, if it has any.
	 */
	public static void removeArchiveToTape(String instUUID) {
		// The settings file of a VM is named after its instUUID followed by ".xml".
		File file = new File(ServiceContext.getInstance().getVsphereArchiveToTapeFolderPath(), instUUID + ".xml");
		// delete returns false both for a missing file and for one that could not be removed.
		// Neither case throws; only a removal is logged.
		if (file.delete()) {
			logger.info("Removed the archive to tape settings of VM " + instUUID);
		}
	}
}
