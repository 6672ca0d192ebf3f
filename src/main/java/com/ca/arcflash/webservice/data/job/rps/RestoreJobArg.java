/*
 * Carries a restore job with the base job fields, its RestoreJob script and the source recovery
 * point server.
 */
package com.ca.arcflash.webservice.data.job.rps;

import com.ca.arcflash.rps.webservice.data.host.RpsHost;
import com.ca.arcflash.webservice.data.restore.RestoreJob;

/**
 * A restore job handed back by a recovery point server.
 */
public class RestoreJobArg extends BaseJobArg {
	private RestoreJob jobScript;
	/**
	 * Independent of the srcRpsHost inside jobScript; a caller that reads both must set both.
	 */
	private RpsHost srcRps;

	public RestoreJob getJobScript() {
		return jobScript;
	}
	public void setJobScript(RestoreJob jobScript) {
		this.jobScript = jobScript;
	}
	public RpsHost getSrcRps() {
		return srcRps;
	}
	public void setSrcRps(RpsHost srcRps) {
		this.srcRps = srcRps;
	}
}
