/*
 * Adds a per-node list of Office 365 copy destinations to the inherited export settings. The list
 * is stored by reference, may be null (its default), and sits beside the inherited single
 * destination rather than replacing it.
 */
package com.ca.arcflash.webservice.data.export.extend;

import com.ca.arcflash.webservice.data.export.ScheduledExportConfiguration;
import java.util.List;

/**
 * The recovery point copy settings of an Office 365 plan.
 */
public class Office365ScheduledExportConfiguration extends com.ca.arcflash.webservice.data.export.ScheduledExportConfiguration {
	private List<Office365CopyNode> copyNodes;

	public List<Office365CopyNode> getCopyNodes() {
		return copyNodes;
	}
	public void setCopyNodes(List<Office365CopyNode> copyNodes) {
		this.copyNodes = copyNodes;
	}
}
