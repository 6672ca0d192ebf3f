package com.ca.arcflash.failover;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.log4j.Logger;

import com.ca.arcflash.common.CommonUtil;
import com.ca.arcflash.failover.model.ADRConfigure;
import com.ca.arcflash.ha.model.VMSnapshotsInfo;
import com.ca.arcflash.jobscript.failover.FailoverJobScript;
import com.ca.arcflash.jobscript.failover.Gateway;
import com.ca.arcflash.jobscript.failover.IPAddressInfo;
import com.ca.arcflash.jobscript.failover.IPSetting;

/**
 * Fails a node over to its standby VM: powers the VM on from a replicated session. The
 * subclasses do it for each hypervisor or cloud (see FailoverCommandFactory).
 */
public abstract class PreFailoverCommand implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(PreFailoverCommand.class);

	/**
	 * Powers the standby VM on from the session (the last one when null or for an automatic
	 * failover); 0 when it is on.
	 */
	public abstract int executeFailover(String jobID, FailoverJobScript jobScript, String sessionGuid,
			boolean isAutoFailover) throws Exception;

	/**
	 * Makes a replicated session bootable on the standby VM's hypervisor (drivers, IP settings);
	 * 0 when done.
	 */
	public abstract int configureBootableSession(String job, FailoverJobScript jobScript,
			VMSnapshotsInfo snapshotForD2DSession, long jobID) throws Exception;

	/**
	 * Writes the script the VM runs at its first start to set its IP settings, one adapter a
	 * line ("adapter", its index, "dhcp" or its addresses with gateways and DNS servers), and
	 * returns its path.
	 */
	protected String PrepareInstantVMHelperScript(FailoverJobScript jobScript, List<IPSetting> ipSettings,
			ADRConfigure adrConfigure) throws IOException {
		// The first line names the OS version, as in "os 6.1"; a null version writes "os null".
		StringBuilder script = new StringBuilder("os ").append(adrConfigure.getOSVersion()).append("\n");
		for (int i = 0; i < ipSettings.size(); i++) {
			IPSetting setting = ipSettings.get(i);
			// Adapters are numbered from 0 by their place in ipSettings, not by any id of the
			// adapter.
			script.append("adapter ").append(i);
			if (setting.isDhcp()) {
				// A DHCP adapter writes no addresses, gateways or DNS servers, even when some are
				// set.
				script.append(" dhcp");
			} else {
				for (IPAddressInfo address : setting.getIpAddresses()) {
					// One line holds everything of an adapter, e.g. "adapter 1 ip A/S gateway G
					// dns D" for one address, gateway and server.
					script.append(" ip ").append(address.getIp()).append("/").append(address.getSubnet());
				}
				for (Gateway gateway : setting.getGateways()) {
					script.append(" gateway ").append(gateway.getGatewayAddress());
				}
				for (String dns : setting.getDnses()) {
					script.append(" dns ").append(dns);
				}
			}
			script.append("\n");
		}
		// D2DInstallPath ends with a separator, so "Temp" is a folder in it; one file a node, and
		// a later call for the node overwrites it.
		File file = new File(CommonUtil.D2DInstallPath + "Temp", jobScript.getAFGuid() + "_VMHelperScript.txt");
		// Temp may not exist yet.
		file.getParentFile().mkdirs();
		// Written as UTF-8 whatever the platform charset is.
		Files.write(file.toPath(), script.toString().getBytes(StandardCharsets.UTF_8));
		log.info("Wrote the VM helper script " + file);
		return file.getPath();
	}
}
