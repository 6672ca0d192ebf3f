package com.ca.arcflash.webservice;

import java.util.List;

import com.ca.arcflash.webservice.data.VersionInfo;
import com.ca.arcflash.webservice.data.ar.ArProxyInfo;
import com.ca.arcflash.webservice.data.backup.BackupConfiguration;
import com.ca.arcflash.webservice.data.cloud.FlashCloudDisk;
import com.ca.arcflash.webservice.data.job.rps.ArJobArg;
import com.ca.arcflash.webservice.data.vsphere.VMBackupConfiguration;
import com.ca.arcflash.webservice.data.vsphere.VirtualMachine;
import com.ca.arcflash.webservice.service.AssuredRecoveryService;
import com.ca.arcflash.webservice.service.BackupService;
import com.ca.arcflash.webservice.service.HAService;
import com.ca.arcflash.webservice.service.ServiceException;
import com.ca.arcflash.webservice.service.VSPhereFailoverService;
import com.ca.arcflash.webservice.service.VSphereService;

/**
 * Stand-in for a web-service client of another agent: the agent's services, which check the
 * login the AgentPeer accepts and answer with this program's own services and the peer's
 * version.
 */
public class WebServiceClientProxy {
	private final AgentPeer peer;

	WebServiceClientProxy(AgentPeer peer) {
		this.peer = peer;
	}

	public IAssuredRecoveryService getAssuredRecoveryService() {
		return new IAssuredRecoveryService() {
			public void validateUser(String userName, String password, String domain) {
				peer.checkUser(userName, password);
			}

			public void validateUserByUUID(String uuid) {
				peer.checkUUID(uuid);
			}

			public boolean isArJobInTimeRange(ArJobArg jobArg) {
				return AssuredRecoveryService.getInstance().isArJobInTimeRange(jobArg);
			}

			public long launchArJob(ArJobArg jobArg) {
				return AssuredRecoveryService.getInstance().launchArJob(jobArg);
			}

			public void addArProxyToNode(ArProxyInfo arProxy, String nodeUUID, String taskUUID, boolean addOrRemove) {
				AssuredRecoveryService.getInstance().updateArProxy(arProxy, nodeUUID, taskUUID, addOrRemove);
			}
		};
	}

	public IFlashService_R16_5 getServiceV2() {
		return new IFlashService_R16_5() {
			public void validateUser(String userName, String password, String domain) {
				peer.checkUser(userName, password);
			}

			public void validateUserByUUID(String uuid) {
				peer.checkUUID(uuid);
			}

			public VersionInfo getVersionInfo() {
				return peer.getVersionInfo();
			}

			public BackupConfiguration getBackupConfiguration() throws ServiceException {
				return BackupService.getInstance().getBackupConfiguration();
			}

			public VMBackupConfiguration getVMBackupConfiguration(VirtualMachine vm) throws ServiceException {
				return VSphereService.getInstance().getBackupConfiguration(vm.getVmInstanceUUID());
			}

			public VersionInfo getLiteVersionInfo(boolean full) {
				return peer.getVersionInfo();
			}

			public void monitorVMForHA(String afGuid) {
				VSPhereFailoverService.getInstance().monitorVM(afGuid);
			}

			public void startHATransCloudServer() {
			}

			public int CheckDiskSignatureConflict(List<String> diskSignatures) {
				return HAService.getInstance().CheckDiskSignatureConflict(diskSignatures);
			}

			public String getDiskPathforCloudDisk(FlashCloudDisk cloudDisk) throws Exception {
				return HAService.getInstance().getDiskPathforCloudDisk(cloudDisk);
			}
		};
	}

	/**
	 * The same service as getServiceV2: on the monitor server of a cloud standby VM it also
	 * mounts cloud volumes on the proxy instance (the agent's version names the instance).
	 */
	public IFlashService_R16_5 getFlashServiceR16_5() {
		return getServiceV2();
	}

	public IInstantVMService getInstantVMService() {
		return new IInstantVMService() {
			public int pauseMerge(String nodeUUID) {
				peer.getPausedMerges().add(nodeUUID);
				return 0;
			}

			public int resumeMerge(String nodeUUID) {
				peer.getPausedMerges().remove(nodeUUID);
				return 0;
			}
		};
	}
}
