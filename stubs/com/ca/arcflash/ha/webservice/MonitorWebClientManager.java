package com.ca.arcflash.ha.webservice;

import com.ca.arcflash.jobscript.heartbeat.HeartBeatJobScript;
import com.ca.arcflash.webservice.WebServiceClientProxy;
import com.ca.arcflash.webservice.WebServiceFactory;

/**
 * Stand-in for the web service client of a node's monitor server: the monitor is another agent,
 * an AgentPeer of the WebServiceFactory stand-in under the host and port of the node's heart
 * beat (its version names the cloud instance it runs on). An unknown monitor fails as a lost
 * connection does.
 */
public class MonitorWebClientManager {
	public static WebServiceClientProxy getMonitorWebClientProxy(HeartBeatJobScript heartBeatScript) throws Exception {
		return WebServiceFactory.getFlassService("http", heartBeatScript.getHeartBeatMonitorHostName(),
				heartBeatScript.getHeartBeatMonitorPort(), "IFlashService_R16_5", 0, 0);
	}

	/**
	 * In-process calls take no time to time out.
	 */
	public static void setRequestTimeout(WebServiceClientProxy client, int timeout) {
	}
}
