/*
 * Holds the state of one assured recovery job on top of the fields of FlashJobMonitor: the node
 * under test, where its session is stored, the recovery point server, the data store or share, and
 * the hypervisor and VM configuration the test uses. Each field is a plain value with a getter and
 * setter and no checks, so any field left unset reads as null, false or 0.
 */
package com.ca.arcflash.webservice.data;

/**
 * The monitor of an assured recovery job: the node, the session and the test it runs.
 */
public class AssuredRecoveryJobMonitor extends FlashJobMonitor {
	/**
	 * Starts false, so a newly built monitor reports an unfinished job until setFinished(true) is
	 * called.
	 */
	private boolean finished;
	private String nodeUUID;
	private String d2dServerName;
	private String vmHostName;
	private String currentSessionName;
	private String recoveryPointServer;
	private String serverNodeName;
	private String dataStoreName;
	private String networkSharefolder;
	/**
	 * Because the getter and setter start with two capitals, JavaBeans introspection names this
	 * property VMConfigPath, not vMConfigPath.
	 */
	private String VMConfigPath;
	private String hypervisorName;
	/**
	 * A long with no range check; it stays 0 until setTestType is called.
	 */
	private long testType;

	public boolean isFinished() {
		return finished;
	}
	public void setFinished(boolean finished) {
		this.finished = finished;
	}
	public String getNodeUUID() {
		return nodeUUID;
	}
	public void setNodeUUID(String nodeUUID) {
		this.nodeUUID = nodeUUID;
	}
	public String getD2dServerName() {
		return d2dServerName;
	}
	public void setD2dServerName(String d2dServerName) {
		this.d2dServerName = d2dServerName;
	}
	public String getVmHostName() {
		return vmHostName;
	}
	public void setVmHostName(String vmHostName) {
		this.vmHostName = vmHostName;
	}
	public String getCurrentSessionName() {
		return currentSessionName;
	}
	public void setCurrentSessionName(String currentSessionName) {
		this.currentSessionName = currentSessionName;
	}
	public String getRecoveryPointServer() {
		return recoveryPointServer;
	}
	public void setRecoveryPointServer(String recoveryPointServer) {
		this.recoveryPointServer = recoveryPointServer;
	}
	public String getServerNodeName() {
		return serverNodeName;
	}
	public void setServerNodeName(String serverNodeName) {
		this.serverNodeName = serverNodeName;
	}
	public String getDataStoreName() {
		return dataStoreName;
	}
	public void setDataStoreName(String dataStoreName) {
		this.dataStoreName = dataStoreName;
	}
	public String getNetworkSharefolder() {
		return networkSharefolder;
	}
	public void setNetworkSharefolder(String networkSharefolder) {
		this.networkSharefolder = networkSharefolder;
	}
	public String getVMConfigPath() {
		return VMConfigPath;
	}
	public void setVMConfigPath(String VMConfigPath) {
		this.VMConfigPath = VMConfigPath;
	}
	public String getHypervisorName() {
		return hypervisorName;
	}
	public void setHypervisorName(String hypervisorName) {
		this.hypervisorName = hypervisorName;
	}
	public long getTestType() {
		return testType;
	}
	public void setTestType(long testType) {
		this.testType = testType;
	}
}
