/*
 * The two public conversions each read the first node of the plan and pass its uuid and
 * destination to the private conversion, which fills the settings both kinds share; each then adds
 * its own source. Callers are expected to pass a plan already narrowed to one node.
 */
package com.ca.arcflash.webservice.service.internal;

import java.util.ArrayList;
import java.util.List;

import com.ca.arcflash.webservice.data.backup.RpsPolicy4D2D;
import com.ca.arcflash.webservice.data.backup.extend.BaseBackupConfig;
import com.ca.arcflash.webservice.data.backup.extend.CIFSBackupConfig;
import com.ca.arcflash.webservice.data.backup.extend.CIFSNode;
import com.ca.arcflash.webservice.data.backup.extend.Mailbox;
import com.ca.arcflash.webservice.data.backup.extend.Office365BackupConfig;
import com.ca.arcflash.webservice.data.backup.extend.Office365Node;
import com.ca.arcflash.webservice.jni.model.JJobScript;
import com.ca.arcflash.webservice.service.extend.ExtendServiceUtil;

/**
 * Converts the plan of one node to the native job script of its backup: job type 91 for a file
 * share, whose source is the share's path, and 90 for Office 365, whose source is the account
 * and its mailboxes.
 */
public class BackupJobConverter {

	public JJobScript convert(CIFSBackupConfig config, int backupType, int periodFlag, RpsPolicy4D2D rpsPolicy,
			boolean rpsCatalogEnable) {
		// Only the first node is read, so any other nodes are ignored; an empty node list makes
		// get(0) throw IndexOutOfBoundsException.
		CIFSNode node = config.getCIFSNodeList().get(0);
		JJobScript js = convert(config, 91L, backupType, periodFlag, rpsPolicy, node.getNodeUUID(),
				node.getDestination());
		js.setPwszSrcPath(node.getPath());
		// Only file-share scripts get a catalog flag, worked out from the plan, the period flag
		// and whether the server enables catalogs.
		js.setCatalogFlag(ExtendServiceUtil.getCatalogFlag(config, periodFlag, rpsCatalogEnable));
		return js;
	}

	public JJobScript convert(Office365BackupConfig config, int backupType, int periodFlag, RpsPolicy4D2D rpsPolicy) {
		Office365Node node = config.getOffice365NodeList().get(0);
		JJobScript js = convert(config, 90L, backupType, periodFlag, rpsPolicy, node.getNodeUUID(),
				node.getDestination());
		js.setPwszSrcPath(node.getUserName());
		List<String> mailboxes = new ArrayList<String>();
		// A node with no mailbox list still gets an empty list rather than null.
		if (node.getMailboxes() != null) {
			for (Mailbox mailbox : node.getMailboxes()) {
				mailboxes.add(mailbox.getEmailAddress());
			}
		}
		js.setMailboxes(mailboxes);
		return js;
	}

	private JJobScript convert(BaseBackupConfig config, long jobType, int backupType, int periodFlag,
			RpsPolicy4D2D rpsPolicy, String nodeUUID, String nodeDestination) {
		JJobScript js = new JJobScript();
		js.setUsJobType(jobType);
		js.setUsJobMethod(backupType);
		js.setPeriodRetentionFlag(periodFlag);
		js.setVmInstanceUUID(nodeUUID);
		// The node's own destination wins over the plan's; the plan's is used only when the node
		// names none.
		js.setPwszDestPath(nodeDestination != null ? nodeDestination : config.getDestination());
		js.setPwszUserName(config.getUserName());
		js.setPwszPassword(config.getPassword());
		// This must run after the destination is set above: with a server policy, the data store's
		// shared path replaces whichever destination was chosen.
		if (rpsPolicy != null) {
			js.setPwszDestPath(rpsPolicy.getDataStoreSharedPath());
			js.setRPSDataStoreName(rpsPolicy.getDataStoreName());
			// The server id is set only when the plan's server setting names a host; otherwise the
			// script carries the data store without it.
			if (config.getBackupRpsDestSetting() != null && config.getBackupRpsDestSetting().getRpsHost() != null) {
				js.setRpsSID(config.getBackupRpsDestSetting().getRpsHost().getUuid());
			}
		}
		return js;
	}
}
