package com.ca.arcflash.webservice.service.extend;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import com.ca.arcflash.webservice.service.ServiceContext;

/**
 * Installs the stand-in of the Office 365 mailbox tool, the script stubs/office365-tool.sh of the
 * project folder, where Office365Service runs the tool from: the bin folder of the data folder
 * the start set. The script answers from the tenant's mailbox list, Office365/tenant.txt in the
 * bin folder.
 */
public class Office365ToolStandIn {
	private static final String SCRIPT = "stubs" + File.separator + "office365-tool.sh";

	/**
	 * Copies the script to the tool's place and makes it executable; run from the project folder.
	 */
	public static File install() throws IOException {
		File tool = new File(ServiceContext.getInstance().getBinFolderPath() + Office365Service.OFFICE365_TOOL);
		tool.getParentFile().mkdirs();
		Files.copy(new File(SCRIPT).toPath(), tool.toPath(), StandardCopyOption.REPLACE_EXISTING);
		tool.setExecutable(true);
		return tool;
	}

	/**
	 * The tenant's mailbox list that the script reads.
	 */
	public static File getTenantFile() {
		return new File(ServiceContext.getInstance().getBinFolderPath(), "Office365" + File.separator + "tenant.txt");
	}
}
