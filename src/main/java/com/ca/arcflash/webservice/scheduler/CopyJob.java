package com.ca.arcflash.webservice.scheduler;

import com.ca.arcflash.rps.webservice.data.host.RpsHost;
import com.ca.arcflash.webservice.data.archive.ArchiveCloudDestInfo;

/**
 * A copy of one of the agent's recovery points: the session it copies, the recovery point
 * server it comes from and where it goes.
 */
public abstract class CopyJob extends BaseJob {
	protected String srcSessionPath;
	protected int srcSessionNum;
	protected RpsHost rpsHost;
	protected String rpsDataStoreName;
	protected ArchiveCloudDestInfo cloudInfo;
	/**
	 * Null until a subclass sets it; the getter returns it as is.
	 */
	protected String copyDestination;

	public String getCopyDestination() {
		return copyDestination;
	}
}
