package com.ca.arcflash.ha.vmwaremanager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import com.ca.arcflash.ha.vmwaremanagerIntf.CAVirtualInfrastructureManager;

/**
 * Stand-in for the VMware client's connection to a server: it works on the server's in-memory
 * inventory tree, with the versions of its ESX hosts, the power state and the snapshots of its
 * VMs kept here, filled by a test. Without a server it only reads backup sessions.
 */
public class CAVMwareVirtualInfrastructureManager implements CAVirtualInfrastructureManager {
	private static final Map<String, String[]> hostVersions = new ConcurrentHashMap<String, String[]>();
	private static final Map<String, Boolean> poweredOn = new ConcurrentHashMap<String, Boolean>();
	private static final Map<String, Map<String, String>> snapshots = new ConcurrentHashMap<String, Map<String, String>>();

	private final VMwareInfrastructureEntityInfo root;

	public CAVMwareVirtualInfrastructureManager() {
		this(null);
	}

	CAVMwareVirtualInfrastructureManager(VMwareInfrastructureEntityInfo root) {
		this.root = root;
	}

	/**
	 * Sets the version (such as "6.7.0") and build of the ESX host of the managed object id.
	 */
	public static void setHostVersion(String esxMoID, String version, String build) {
		hostVersions.put(esxMoID, new String[] { version, build });
	}

	/**
	 * The snapshots of the VM of the instance uuid, which a test may fill.
	 */
	public static Map<String, String> getSnapshots(String vmUUID) {
		return snapshots.computeIfAbsent(vmUUID, k -> new TreeMap<String, String>());
	}

	public static boolean isPoweredOn(String vmUUID) {
		return Boolean.TRUE.equals(poweredOn.get(vmUUID));
	}

	public VMwareInfrastructureEntityInfo getVmwareTreeRootEntity(String datacenterName, boolean withVMs) {
		return root;
	}

	public void close() {
	}

	/**
	 * Reads vmVersion from the session's session.properties.
	 */
	public String getSourceVMVersionFromSession(String sessionFolder) throws Exception {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(new File(sessionFolder, "session.properties"))) {
			props.load(in);
		}
		String version = props.getProperty("vmVersion");
		if (version == null) {
			throw new Exception("No VM version in session " + sessionFolder);
		}
		return version;
	}

	public ArrayList<ESXNode> getESXNodeList() throws Exception {
		ArrayList<ESXNode> nodes = new ArrayList<ESXNode>();
		collectHosts(inventory(), nodes);
		return nodes;
	}

	private void collectHosts(VMwareInfrastructureEntityInfo entity, ArrayList<ESXNode> nodes) {
		if ("HostSystem".equals(entity.getType())) {
			ESXNode node = new ESXNode();
			node.setEsxName(entity.getName());
			node.setEsxMoID(entity.getMorId());
			nodes.add(node);
		}
		for (VMwareInfrastructureEntityInfo child : entity.getChildren()) {
			collectHosts(child, nodes);
		}
	}

	public String getESXHostVersion(ESXNode node) throws Exception {
		return hostVersion(node)[0];
	}

	public String getESXHostBuild(ESXNode node) throws Exception {
		return hostVersion(node)[1];
	}

	private String[] hostVersion(ESXNode node) throws Exception {
		String[] version = hostVersions.get(node.getEsxMoID());
		if (version == null) {
			throw new Exception("Unknown ESX host " + node.getEsxMoID());
		}
		return version;
	}

	public boolean powerOnVM(String vmName, String vmUUID) throws Exception {
		return setPower(vmUUID, true);
	}

	public boolean powerOffVM(String vmName, String vmUUID) throws Exception {
		return setPower(vmUUID, false);
	}

	private boolean setPower(String vmUUID, boolean on) throws Exception {
		if (find(inventory(), vmUUID) == null) {
			return false;
		}
		poweredOn.put(vmUUID, on);
		return true;
	}

	public boolean deleteVM(String vmName, String vmUUID) throws Exception {
		VMwareInfrastructureEntityInfo parent = find(inventory(), vmUUID);
		if (parent == null) {
			return false;
		}
		parent.getChildren().removeIf(c -> c.getVmInfo() != null && vmUUID.equals(c.getVmInfo().getVMvmInstanceUUID()));
		poweredOn.remove(vmUUID);
		snapshots.remove(vmUUID);
		return true;
	}

	public Map<String, String> listVMSnapShots(String vmName, String vmUUID) throws Exception {
		if (find(inventory(), vmUUID) == null) {
			throw new Exception("No VM " + vmName + " (" + vmUUID + ")");
		}
		return new TreeMap<String, String>(getSnapshots(vmUUID));
	}

	public boolean isVMExistWithUuid(String vmUUID, String vmName) throws Exception {
		return find(inventory(), vmUUID) != null;
	}

	private VMwareInfrastructureEntityInfo inventory() throws Exception {
		if (root == null) {
			throw new Exception("Not connected to a server");
		}
		return root;
	}

	/**
	 * The entity that holds the VM of the instance uuid as a child; null when there is none.
	 */
	private VMwareInfrastructureEntityInfo find(VMwareInfrastructureEntityInfo entity, String vmUUID) {
		for (VMwareInfrastructureEntityInfo child : entity.getChildren()) {
			if (child.getVmInfo() != null && vmUUID.equals(child.getVmInfo().getVMvmInstanceUUID())) {
				return entity;
			}
			VMwareInfrastructureEntityInfo found = find(child, vmUUID);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
