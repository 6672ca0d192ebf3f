package com.ca.arcflash.webservice.service;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Where the service keeps its files: every path is under the data folder the start sets.
 */
public class ServiceContext {
	/**
	 * The one instance every service shares. setInstallPath must be called before any path is
	 * asked for, because every path is rebuilt from installPath on each call.
	 */
	private static final ServiceContext instance = new ServiceContext();

	private String installPath;

	public static ServiceContext getInstance() {
		return instance;
	}

	public void setInstallPath(String installPath) {
		this.installPath = installPath;
	}

	/**
	 * For example, installPath "C:\D2D" on Windows and name "NodeStatus.xml" give
	 * "C:\D2D\Configuration\NodeStatus.xml".
	 */
	private String getConfigurationPath(String name) {
		return installPath + File.separator + "Configuration" + File.separator + name;
	}

	public String getBackupConfigurationFilePath() {
		return getConfigurationPath("BackupConfiguration.xml");
	}

	public String getArchiveConfigurationFilePath() {
		return getConfigurationPath("ArchiveConfiguration.xml");
	}

	public String getArchiveDelConfigurationFilePath() {
		return getConfigurationPath("ArchiveDelConfiguration.xml");
	}

	public String getScheduledExportConfigurationFilePath() {
		return getConfigurationPath("ScheduledExportConfiguration.xml");
	}

	public String getVsphereBackupConfigurationFolderPath() {
		return getConfigurationPath("vSphere");
	}

	public String getVsphereScheduleExportConfigurationFolderPath() {
		return getConfigurationPath("vSphereScheduledExport");
	}

	public String getNodeInnerStatusRecordFilePath() {
		return getConfigurationPath("NodeStatus.xml");
	}

	public String getEdgeRegistrationFilePath(String application) {
		// The application text goes into the file name as given, so each application has its own
		// registration file.
		return getConfigurationPath("EdgeRegistration_" + application + ".xml");
	}

	public String getVsphereArchiveToTapeFolderPath() {
		return getConfigurationPath("vSphereArchiveToTape");
	}

	public String getLoginUUIDFilePath() {
		return getConfigurationPath("LoginUUID");
	}

	public String getNodeIDFilePath() {
		return getConfigurationPath("NodeID");
	}

	/**
	 * Where the plans of file-share backups are kept, ending with a separator.
	 */
	public String getCIFSConfigFolderPath() {
		// The trailing separator lets callers append a file name directly, as the CIFS plan file
		// path does.
		return getConfigurationPath("CIFS") + File.separator;
	}

	/**
	 * Where the plans of Office 365 backups are kept, ending with a separator.
	 */
	public String getOffice365ConfigFolderPath() {
		return getConfigurationPath("Office365") + File.separator;
	}

	public String getCifsScheduleExportConfigurationFolderPath() {
		return getConfigurationPath("CIFSScheduledExport");
	}

	public String getOffice365ScheduleExportConfigurationFolderPath() {
		return getConfigurationPath("Office365ScheduledExport");
	}

	/**
	 * The folder of the programs the service runs.
	 */
	public String getBinFolderPath() {
		return installPath + File.separator + "BIN";
	}

	public String getProductNameD2D() {
		return "Agent";
	}

	/**
	 * The name of this machine; localhost when it cannot be found.
	 */
	public String getLocalMachineName() {
		try {
			// getLocalHost throws UnknownHostException when the local name cannot be resolved.
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return "localhost";
		}
	}

	public String getRetryPolicyFilePath(String jobTypeName) {
		return getConfigurationPath("RetryPolicy_" + jobTypeName + ".xml");
	}

	// virtual standby
	/**
	 * The virtual standby job script of a node: kind is Replication, Failover, HeartBeat or
	 * Alert.
	 */
	public String getVirtualStandbyJobScriptPath(String afGuid, String kind) {
		// For example, afGuid "g1" and kind "Failover" give
		// "<install>\Configuration\VirtualStandby\g1_Failover.xml".
		return getConfigurationPath("VirtualStandby") + File.separator + afGuid + "_" + kind + ".xml";
	}
}
