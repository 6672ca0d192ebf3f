/*
 * Adds a per-node list of copy destinations to the inherited export settings. The list is stored
 * by reference and may be null, its default, and it sits alongside the inherited single
 * destination without replacing it.
 */
package com.ca.arcflash.webservice.data.export.extend;

import com.ca.arcflash.webservice.data.export.ScheduledExportConfiguration;
import java.util.List;

/**
 * The recovery point copy settings of a file-share plan.
 */
public class CIFSScheduledExportConfiguration extends com.ca.arcflash.webservice.data.export.ScheduledExportConfiguration {
	private List<CIFSCopyNode> copyNodes;

	public List<CIFSCopyNode> getCopyNodes() {
		return copyNodes;
	}
	public void setCopyNodes(List<CIFSCopyNode> copyNodes) {
		this.copyNodes = copyNodes;
	}
}
