package com.ca.arcflash.ha.webservice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.ws.WebServiceException;

import com.ca.arcflash.jobscript.heartbeat.HeartBeatJobScript;
import com.ca.arcflash.webservice.IFlashServiceV2;
import com.ca.arcflash.webservice.IFlashService_R16_5;
import com.ca.arcflash.webservice.WebServiceClientProxy;
import com.ca.arcflash.webservice.data.ServerCloudInfo;
import com.ca.arcflash.webservice.data.VersionInfo;
import com.ca.arcflash.webservice.data.cloud.FlashCloudDisk;
import com.ca.arcflash.webservice.service.HAService;
import com.ca.arcflash.webservice.service.VSPhereFailoverService;

/**
 * Stand-in for the web service client of a node's monitor server. A monitor is another agent,
 * found by host and port in a table that a test or the starting program fills (addMonitor),
 * with the cloud instance it runs on (null when not in a cloud); it answers with this program's
 * own HAService. An unknown monitor fails as a lost connection does.
 */
public class MonitorWebClientManager {
	private static final Map<String, String> monitors = new ConcurrentHashMap<String, String>();

	public static void addMonitor(String host, int port, String instanceId) {
		monitors.put(host.toLowerCase() + ":" + port, instanceId == null ? "" : instanceId);
	}

	public static void removeMonitors() {
		monitors.clear();
	}

	public static WebServiceClientProxy getMonitorWebClientProxy(HeartBeatJobScript heartBeatScript) throws Exception {
		String instanceId = monitors.get(heartBeatScript.getHeartBeatMonitorHostName().toLowerCase() + ":"
				+ heartBeatScript.getHeartBeatMonitorPort());
		if (instanceId == null) {
			throw new WebServiceException("Could not connect to " + heartBeatScript.getHeartBeatMonitorHostName() + ":"
					+ heartBeatScript.getHeartBeatMonitorPort());
		}
		return new WebServiceClientProxy(new IFlashServiceV2() {
			public VersionInfo getLiteVersionInfo(boolean full) {
				VersionInfo version = new VersionInfo();
				if (!instanceId.isEmpty()) {
					version.setServerCloudInfo(new ServerCloudInfo());
					version.getServerCloudInfo().setInstanceId(instanceId);
				}
				return version;
			}

			public void monitorVMForHA(String afGuid) {
				VSPhereFailoverService.getInstance().monitorVM(afGuid);
			}
		}, new IFlashService_R16_5() {
			public void startHATransCloudServer() {
			}

			public int CheckDiskSignatureConflict(java.util.List<String> diskSignatures) {
				return HAService.getInstance().CheckDiskSignatureConflict(diskSignatures);
			}

			public String getDiskPathforCloudDisk(FlashCloudDisk cloudDisk) throws Exception {
				return HAService.getInstance().getDiskPathforCloudDisk(cloudDisk);
			}
		});
	}

	public static void setRequestTimeout(WebServiceClientProxy client, int timeout) {
		client.setRequestTimeout(timeout);
	}
}
