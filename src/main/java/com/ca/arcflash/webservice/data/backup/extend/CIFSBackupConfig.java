/*
 * Extends BaseBackupConfig with the list of file-share nodes the plan covers. The list is held by
 * reference and may be null, which is its default.
 */
package com.ca.arcflash.webservice.data.backup.extend;

import java.util.List;

/**
 * A file-share (CIFS) backup plan.
 */
public class CIFSBackupConfig extends BaseBackupConfig {
	private List<CIFSNode> cIFSNodeList;

	public List<CIFSNode> getCIFSNodeList() {
		return cIFSNodeList;
	}
	public void setCIFSNodeList(List<CIFSNode> cIFSNodeList) {
		this.cIFSNodeList = cIFSNodeList;
	}
}
