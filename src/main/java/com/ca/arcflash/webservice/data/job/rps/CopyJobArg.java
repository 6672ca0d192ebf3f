/*
 * Carries a copy job to a recovery point server: the base job fields, the CopyJob script, the
 * source server and the submitting node's connection details. It repeats the fields of
 * BaseJobArgWithSourceInfo instead of extending it, so code that fills one of these classes does
 * not fill the other.
 */
package com.ca.arcflash.webservice.data.job.rps;

import com.ca.arcflash.rps.webservice.data.host.RpsHost;
import com.ca.arcflash.webservice.data.restore.CopyJob;
import java.util.List;

/**
 * A copy job handed to a recovery point server.
 */
public class CopyJobArg extends BaseJobArg {
	private CopyJob jobScript;
	private String d2dLoginUUID;
	private String localD2DName;
	private int localD2DPort;
	private String localD2DProtocol;
	/**
	 * Held apart from the RpsHost inside jobScript; nothing here keeps the two the same.
	 */
	private RpsHost srcRps;
	/**
	 * Unlike the list in BaseJobArgWithSourceInfo, this one starts null, so callers must check it
	 * before use.
	 */
	private List<String> ipList;
	private boolean onDemand;

	public CopyJob getJobScript() {
		return jobScript;
	}
	public void setJobScript(CopyJob jobScript) {
		this.jobScript = jobScript;
	}
	public String getD2dLoginUUID() {
		return d2dLoginUUID;
	}
	public void setD2dLoginUUID(String d2dLoginUUID) {
		this.d2dLoginUUID = d2dLoginUUID;
	}
	public String getLocalD2DName() {
		return localD2DName;
	}
	public void setLocalD2DName(String localD2DName) {
		this.localD2DName = localD2DName;
	}
	public int getLocalD2DPort() {
		return localD2DPort;
	}
	public void setLocalD2DPort(int localD2DPort) {
		this.localD2DPort = localD2DPort;
	}
	public String getLocalD2DProtocol() {
		return localD2DProtocol;
	}
	public void setLocalD2DProtocol(String localD2DProtocol) {
		this.localD2DProtocol = localD2DProtocol;
	}
	public RpsHost getSrcRps() {
		return srcRps;
	}
	public void setSrcRps(RpsHost srcRps) {
		this.srcRps = srcRps;
	}
	public List<String> getIpList() {
		return ipList;
	}
	public void setIpList(List<String> ipList) {
		this.ipList = ipList;
	}
	public boolean isOnDemand() {
		return onDemand;
	}
	public void setOnDemand(boolean onDemand) {
		this.onDemand = onDemand;
	}
}
