package com.ca.arcflash.webservice.service;
import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.failover.model.ADRConfigure;
import com.ca.arcflash.failover.model.BackupInfo;
import com.ca.arcflash.failover.model.Disk;
import com.ca.arcflash.ha.utils.HACommon;
import com.ca.arcflash.ha.vmwaremanager.CAVMwareInfrastructureManagerFactory;
import com.ca.arcflash.ha.vmwaremanager.ESXNode;
import com.ca.arcflash.ha.vmwaremanagerIntf.CAVirtualInfrastructureManager;
import com.ca.arcflash.instantvm.HyperVInfo;
import com.ca.arcflash.instantvm.HypervisorType;
import com.ca.arcflash.instantvm.SARJobScript.AssuredRecoveryNode;
import com.ca.arcflash.instantvm.SARJobScript.AssuredRecoveryTestInfo;
import com.ca.arcflash.instantvm.SessionInfo;
import com.ca.arcflash.instantvm.VMWareInfo;
import com.ca.arcflash.listener.manager.ListenerManager;
import com.ca.arcflash.repository.RepositoryManager;
import com.ca.arcflash.rps.webservice.data.host.RegisterNodeInfo;
import com.ca.arcflash.rps.webservice.endpoint.IRPSService4D2D;
import com.ca.arcflash.webservice.IAssuredRecoveryService;
import com.ca.arcflash.webservice.data.ar.ArProxyInfo;
import com.ca.arcflash.webservice.data.job.rps.ArRroxyRegArg;
import com.ca.arcflash.webservice.data.job.rps.IJobDependency;
import com.ca.arcflash.webservice.data.listener.EventType;
import com.ca.arcflash.webservice.data.listener.FlashListenerInfo;
import com.ca.arcflash.webservice.jni.WSJNI;
import com.ca.arcflash.webservice.replication.BackupDestinationInfo;
import com.ca.arcflash.webservice.scheduler.ArSchedulerManager;
import com.ca.arcflash.webservice.service.rps.RPSServiceProxyManager;
import com.ca.arcflash.webservice.service.rps.SettingsService;
import com.ca.ha.webservice.jni.HyperVException;
import com.ca.ha.webservice.jni.HyperVJNI;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Observer;

import org.apache.log4j.Logger;

public class AssuredRecoveryService extends BaseService implements Observer,
		IJobDependency {

	private static final Logger logger = Logger
			.getLogger(AssuredRecoveryService.class);

	/**
	 * Checks whether the chosen hypervisor can host the source node by comparing its OS version,
	 * firmware type and largest disk. It returns false only for a Linux source, an oversized disk
	 * or unsupported UEFI. A null config, a null OS version, a null VMware manager or any
	 * exception all return true, so the job is allowed to go ahead.
	 */
	private boolean validatePlatformDestination(AssuredRecoveryNode arNode,
			AssuredRecoveryTestInfo arTestInfo, long jobID) {

		boolean result = true;

		String targetPlatform = "";

		boolean isUEFI = false;
		boolean isX86 = false;

		long maxDiskSize = 0;

		StringBuilder hypervisorVersion = new StringBuilder();
		StringBuilder hypervisorBuildNum = new StringBuilder();

		CAVirtualInfrastructureManager vmwareOBJ = null;
		try {

			BackupDestinationInfo backupDestinationInfo = new BackupDestinationInfo();
			backupDestinationInfo.setBackupDestination(arTestInfo
					.getSessionInfo().getBackupDestination());

			AbstractBackupService.CONN_INFO connInfo = new AbstractBackupService.CONN_INFO();
			connInfo.setDomain(arTestInfo.getSessionInfo().getDomain());
			connInfo.setUserName(arTestInfo.getSessionInfo().getUserName());
			connInfo.setPwd(arTestInfo.getSessionInfo().getPassword());
			backupDestinationInfo.setConnInfo(connInfo);

			ADRConfigure adrConfigInfo = HACommon.getADRConfiguration(
					arNode.getNodeUUID(), backupDestinationInfo);
			if (adrConfigInfo == null) {
				logger.warn("adrConfigInfo is null, skip check! node = "
						+ arNode.getNodeName());
				return true;
			}

			String osVersion = adrConfigInfo.getOSVersion();

			isUEFI = adrConfigInfo.isUEFI();
			isX86 = adrConfigInfo.isX86();

			if (adrConfigInfo != null) {
				Iterator disksIter = adrConfigInfo.getDisks().iterator();
				{
					while (disksIter.hasNext()) {
						Disk disk = (Disk) disksIter.next();
						if (((Disk) disk).getSize() > maxDiskSize) {
							maxDiskSize = ((Disk) disk).getSize();
						}
					}
				}
			}

			if (osVersion == null) {
				logger.warn("OS version is null, skip OS check! node = "
						+ arNode.getNodeName());
				return true;
			}

			boolean targetPlatformSupportUEFI = false;
			BigDecimal osVer = new BigDecimal(osVersion);

			// BigDecimal compareTo ignores scale, so "0", "0.0" and "0.00" all count as a Linux
			// source here.
			if (osVer.compareTo(new BigDecimal("0.0")) == 0) {
				logger.error("The source node is a Linux node, does not support windows AR job.");
				AddActivityLog(2, jobID, 62, arNode.getNodeUUID(),
						"ASSURED_RECOVERY_SOURCE_NODE_OS_IS_LINUX",
						new String[] { arNode.getNodeName() });
				return false;
			}

			if (arTestInfo.getHypervisorType() == HypervisorType.VMWARE) {
				VMWareInfo hypervisorInfo = (VMWareInfo) arTestInfo
						.getHypervisorInfo();
				String esxName = hypervisorInfo.getHostname();
				String userName = hypervisorInfo.getUserName();
				String password = hypervisorInfo.getPassword();
				String protocol = hypervisorInfo.getProtocol();
				long port = hypervisorInfo.getPort();

				vmwareOBJ = CAVMwareInfrastructureManagerFactory
						.getCAVMwareVirtualInfrastructureManager(esxName,
								userName, password, protocol, true, port);

				if (vmwareOBJ == null) {
					logger.warn("validatePlatformDestination: vmwareOBJ == null.");
					return true;
				}

				getESXVersion(vmwareOBJ, hypervisorInfo, hypervisorVersion,
						hypervisorBuildNum);
				int build = 0;
				// The build number is parsed before the emptiness check below. If the build is
				// empty, this line throws NumberFormatException, the catch block takes it, and the
				// method returns true.
				build = Integer.parseInt(hypervisorBuildNum.toString());

				// The major part is the text before the first dot and the minor part is the text
				// between the first and last dot. For example, "5.5.0" gives major 5 and minor 5.
				// A version with fewer than two dots makes substring throw, and the catch then
				// returns true.
				String strMajor = hypervisorVersion.substring(0,
						hypervisorVersion.toString().indexOf("."));
				String strMinor = hypervisorVersion.substring(
						hypervisorVersion.toString().indexOf(".") + 1,
						hypervisorVersion.toString().lastIndexOf("."));

				if ((StringUtil.isEmptyOrNull(strMajor))
						|| (StringUtil.isEmptyOrNull(strMinor))
						|| (StringUtil.isEmptyOrNull(hypervisorBuildNum
								.toString()))) {
					logger.warn("ESX platform verions or build number is empty, skip the OS check.");
					return true;
				}

				int major = Integer.parseInt(strMajor);
				int minor = Integer.parseInt(strMinor);

				targetPlatform = "ESX/ESXi " + hypervisorVersion + ", "
						+ build;
				if (major < 4) {
					result = false;
					targetPlatformSupportUEFI = false;
				} else if (major == 4) {
					if (osVer.compareTo(new BigDecimal("6.2")) >= 0) {
						result = false;
					}
					targetPlatformSupportUEFI = false;
				} else {
					if (major == 5) {
						targetPlatformSupportUEFI = true;
						// On a 5.x host, only 5.0 with a build below 623860 rejects sources at OS
						// 6.2 or later. 5.1 and newer accept them.
						if ((minor == 0)
								&& (build < 623860)
								&& (osVer.compareTo(new BigDecimal("6.2")) >= 0)) {

							result = false;
						}
					} else {
						result = true;
						targetPlatformSupportUEFI = true;
					}
				}

				// Hosts older than 5.5 cannot handle disks larger than 2 TB
				if (((major < 5) || ((major == 5) && (minor < 5)))
						&& (maxDiskSize > 2199023255552L)) {

					AddActivityLog(
							2,
							jobID,
							62,
							arNode.getNodeUUID(),
							"ASSURED_RECOVERY_NOT_SUPPORTED_VSPHERE_DISK_SIZE",
							new String[] { targetPlatform,
									arNode.getNodeName() });

					logger.error("The target platform "
							+ targetPlatform
							+ " does not support source machine's disk size.");

					return false;
				}
			} else if (arTestInfo.getHypervisorType() == HypervisorType.HYPERV) {

				getHyperVVersion(arTestInfo, hypervisorVersion);

				switch (hypervisorVersion.toString()) {
				case "6.0":
					targetPlatform = "2008";
					break;
				case "6.1":
					targetPlatform = "2008 R2";
					break;
				case "6.2":
					targetPlatform = "2012";
					break;
				case "6.3":
					targetPlatform = "2012 R2";
					break;
				default:
					targetPlatform = "";
				}

				// An unmapped version leaves only "Hyper-V " in the activity log text.
				targetPlatform = "Hyper-V " + targetPlatform;
				// A result of 1 means the source OS version is newer than the host version. For
				// example, a source at 6.3 on a host at 6.2 is rejected. An empty host version
				// makes the BigDecimal constructor throw, which ends in the catch and returns
				// true.
				if (osVer.compareTo(new BigDecimal(hypervisorVersion.toString())) == 1) {
					result = false;
				}

				// Hyper-V hosts below version 6.2 reject disks larger than 2 × 1024^4 bytes. This
				// check returns at once without running the UEFI check.
				if (maxDiskSize > 2199023255552L) {
					boolean targetPlatformSupport2TDisk = new BigDecimal(
							hypervisorVersion.toString())
							.compareTo(new BigDecimal("6.2")) >= 0;

					if (!targetPlatformSupport2TDisk) {
						logger.error("The target hyper-V not support 2T disk");
						AddActivityLog(2, jobID, 62, arNode.getNodeUUID(),
								"ASSURED_RECOVERY_DISK_LARGER_THAN2TB_HYPERV");
						return false;
					}

				}
				// UEFI support on Hyper-V depends on the source OS, its bitness (64-bit is passed
				// as !isX86) and the host version, unlike the fixed per-major values used for ESX.
				targetPlatformSupportUEFI = RepositoryManager
						.IsTargetPlatformSupportVMGeneretion2(osVersion,
								!isX86, hypervisorVersion.toString());
			}

			// An unsupported OS and platform pair is only logged as a level-1 activity entry. It
			// does not return false here, so the method still returns true unless the UEFI check
			// below fails.
			if (!result) {

				AddActivityLog(1, jobID, 62, arNode.getNodeUUID(),
						"ASSURED_RECOVERY_NOT_SUPPORTED_PLATFORM",
						new String[] { targetPlatform, arNode.getNodeName() });
				logger.warn("The target platform " + targetPlatform
						+ " does not support source machine's OS version "
						+ osVersion + ".");

			}

			// A UEFI source needs a target that supports UEFI. BIOS sources skip this check.
			if ((isUEFI) && (!targetPlatformSupportUEFI)) {
				logger.error("The target platform does not support UEFI of the source machine.");
				AddActivityLog(2, jobID, 62, arNode.getNodeUUID(),
						"ASSURED_RECOVERY_NOT_SUPPORT_UEFI", new String[] {
								targetPlatform, arNode.getNodeName() });
				return false;
			}

			return true;
		} catch (Exception e) {
			logger.error(e);
			return true;
		} finally {
			if (vmwareOBJ != null) {
				try {
					vmwareOBJ.close();
				} catch (Exception e1) {
					logger.error(e1);
				}

			}
		}
	}

	/**
	 * Decides Windows from the OS string in the backup configuration, using a case-insensitive
	 * substring match on "windows". Missing data and exceptions are treated as Windows, so the
	 * node is not blocked.
	 */
	private boolean isWindowsNode(SessionInfo session,
			AssuredRecoveryNode arNode) {
		try {
			BackupDestinationInfo backupDestinationInfo = new BackupDestinationInfo();
			backupDestinationInfo.setBackupDestination(session
					.getBackupDestination());

			AbstractBackupService.CONN_INFO connInfo = new AbstractBackupService.CONN_INFO();
			connInfo.setDomain(session.getDomain());
			connInfo.setUserName(session.getUserName());
			connInfo.setPwd(session.getPassword());
			backupDestinationInfo.setConnInfo(connInfo);

			BackupInfo backupInfo = HACommon.getBackupConfiguration(
					arNode.getNodeUUID(), backupDestinationInfo);
			if (backupInfo == null) {
				logger.warn("BackupInfo is null, skip check! node = "
						+ arNode.getNodeName());
				return true;
			}

			String osVersion = backupInfo.getServerInfo().getOs();
			if (osVersion == null) {
				logger.warn("OS version is null, skip OS check! node = "
						+ arNode.getNodeName());
				return true;
			}

			osVersion = osVersion.toLowerCase();
			if (osVersion.contains("windows")) {
				return true;
			}
			logger.warn("Node " + arNode.getNodeName()
					+ ". OS version is [" + osVersion + "].");
			return false;
		} catch (Exception e) {
			logger.warn("Check OS version exception : " + e.getMessage());
			return true;
		}
	}

	/**
	 * Appends the ESX host version and build to the given builders. With no datacenter, it
	 * searches the host list for a matching managed object ID. If no host matches or an error is
	 * thrown, both builders stay empty.
	 */
	private void getESXVersion(
			CAVirtualInfrastructureManager vmwareOBJ,
			VMWareInfo hypervisorInfo, StringBuilder version,
			StringBuilder build) {

		try {
			if (isNullorEmpty(hypervisorInfo.getDatacenter())) {

				ArrayList nodeList = vmwareOBJ.getESXNodeList();

				for (int i = 0; i < nodeList.size(); i++) {
					if (((ESXNode) nodeList.get(i)).getEsxMoID().equals(
							hypervisorInfo.getEsxHostRefID())) {
						version.append(vmwareOBJ
								.getESXHostVersion((ESXNode) nodeList.get(i)));
						build.append(vmwareOBJ
								.getESXHostBuild((ESXNode) nodeList.get(i)));
						break;

					}
				}

			} else {
				ESXNode node = new ESXNode();
				node.setDataCenter(hypervisorInfo.getDatacenterRefID());
				node.setDcDisplayName(hypervisorInfo.getDatacenter());
				node.setEsxName(hypervisorInfo.getEsxHost());
				node.setEsxMoID(hypervisorInfo.getEsxHostRefID());

				version.append(vmwareOBJ.getESXHostVersion(node));
				build.append(vmwareOBJ.getESXHostBuild(node));
			}

		} catch (Exception ex) {
			logger.error(ex);
			return;
		}
	}

	/**
	 * Appends only "major.minor" from the Hyper-V host OS version. For example, "6.3.9600" becomes
	 * "6.3". If there are fewer than two parts or the call fails, the builder stays empty.
	 */
	private void getHyperVVersion(AssuredRecoveryTestInfo arTestInfo,
			StringBuilder version) {

		HyperVInfo hypervisorInfo = (HyperVInfo) arTestInfo
				.getHypervisorInfo();
		long handle = 0L;
		try {
			handle = HyperVJNI.OpenHypervHandle(
					hypervisorInfo.getHostname(),
					hypervisorInfo.getUserName(),
					hypervisorInfo.getPassword());

			String osVersion = WSJNI.getHyperVServerOsVersion(handle);
			String[] versions = null;
			if (!isNullorEmpty(osVersion)) {
				versions = osVersion.split("\\.");
				if (versions.length >= 2) {
					version.append(versions[0]).append(".")
							.append(versions[1]);
				}
			}
		} catch (HyperVException e) {
			logger.error(e);
		} finally {
			// A handle of 0 means the open failed or never ran, so there is nothing to close.
			if (handle != 0L)
				try {
					HyperVJNI.CloseHypervHandle(handle);
				} catch (HyperVException e1) {
					logger.error(e1);
				}

		}
	}

	/**
	 * Adds this server as an AR proxy on the RPS (when addOrRemove is true) or removes it (when
	 * false). It then updates the advanced scheduler and the RPS event listener. Returns the RPS
	 * call result.
	 */
	private boolean registerToRPS(AssuredRecoveryTestInfo testInfo,
			String nodeUUID, boolean addOrRemove) {

		if (testInfo == null) {
			logger.error("registerToRPS: testInfo == null");
			return false;
		}

		SessionInfo session = testInfo.getSessionInfo();

		RegisterNodeInfo nodeInfo = new RegisterNodeInfo();
		nodeInfo.setNodeName(testInfo.getRecoveryServer());
		// The RPS calls this server back with the port and protocol reported by CommonService.
		nodeInfo.setPort(new Long(CommonService.getInstance()
				.getServerPort()));
		nodeInfo.setProtocol(CommonService.getInstance().getServerProtocol());
		nodeInfo.setLoginUUID(retrieveCurrentAuthUUID(false));
		nodeInfo.setClientUUID(retrieveCurrentNodeID());
		nodeInfo.setVmInstanceUUID(null);

		logger.info("registerToRPS: proxyserver name =" + nodeInfo.getNodeName());
		logger.info("registerToRPS: linuxNode =" + nodeInfo.isLinuxNode());

		boolean hasAdvancedScheduler = testInfo.hasAdvancedScheduler();

		boolean ret = false;
		try {
			IRPSService4D2D client = RPSServiceProxyManager
					.getRPSServiceClient(session
							.getBackupOperatorHostname(), session
							.getBackupOperatorUserName(),
							session
							.getBackupOperatorPassword(),
							(int) session
							.getBackupOperatorPort(), session
							.getBackupOperatorProtocol()
							.toLowerCase(),
							"");
			if (client != null) {

				ArRroxyRegArg arProxyRegArg = new ArRroxyRegArg();
				arProxyRegArg.setD2dNodeUUID(nodeUUID);
				arProxyRegArg.setDataStoreUUID(session
						.getRpsDatastoreUUID());
				arProxyRegArg.setAddOrRemove(addOrRemove);
				arProxyRegArg.setHasAdvancedScheduler(hasAdvancedScheduler);
				arProxyRegArg.setTaskUUID(testInfo.getTaskUUID());
				ret = client.addArProxyToRPS(nodeInfo, arProxyRegArg);
			} else {
				logger.error(String
						.format("fail to get rps client on server %s, port %d, protocol %s, user %s.",
								new Object[] {
										session.getBackupOperatorHostname(),
										Long.valueOf(session
												.getBackupOperatorPort()),
										session.getBackupOperatorProtocol()
												.toLowerCase(),
										session.getBackupOperatorUserName() }));
			}
		} catch (Exception e) {
			logger.error(String.format("fail to add AR to RPS. d2d:%s; RPS %s. %s", new Object[] {
					nodeUUID, nodeInfo.getNodeName(), e.getMessage() }));
		}

		// The scheduler is updated even when the RPS call failed or no client was obtained. Only
		// the listener update below depends on success.
		if (hasAdvancedScheduler)
			if (addOrRemove) {
				ArSchedulerManager.getInstance().addScheduler(
						testInfo.getTaskUUID(),
						testInfo.getAdvanceSchedule(), nodeUUID,
						session.getRpsDatastoreUUID());
			} else
				ArSchedulerManager.getInstance().removeScheduler(
						testInfo.getTaskUUID(), nodeUUID);
		// When registration fails, the listener is left unchanged, so events are only tracked for
		// a successful registration.
		if (!ret) {
			return ret;
		}
		FlashListenerInfo listener = new FlashListenerInfo();

		listener
		.setWsdlURL(RPSServiceProxyManager
				.makeRPSServiceURL(session
						.getBackupOperatorHostname(), session
						.getBackupOperatorProtocol()
						.toLowerCase(), (int) session
						.getBackupOperatorPort(),
						"/RPSWebServiceImpl/services/RPSService4D2DImpl?wsdl"));

		listener.setType(FlashListenerInfo.ListenerType.RPS);
		listener
		.setUuid(SettingsService
				.instance()
				.getRpsServerUUID(
						session
						.getBackupOperatorHostname(),
						session
						.getBackupOperatorUserName(),
						session
						.getBackupOperatorPassword(),
						session
						.getBackupOperatorProtocol()
						.toLowerCase(),
						(int) session
						.getBackupOperatorPort()));

		listener.setEventType(EventType.Default);

		if (addOrRemove)
			ListenerManager.getInstance().addFlashListenerInstUUID(
					listener, nodeUUID);
		else {
			ListenerManager.getInstance()
			.removeFlashListenerInstUUID(listener,
					nodeUUID);
		}

		return ret;
	}

	/**
	 * Registers this server as the AR proxy on the agent node, or removes it. Returns false when
	 * testInfo is null, no client is obtained, or any call throws.
	 */
	private boolean registerToAgent(AssuredRecoveryTestInfo testInfo,
			AssuredRecoveryNode arNode, boolean addOrRemove) {

		if (testInfo == null) {
			return false;
		}

		ArProxyInfo arProxyNodeInfo = new ArProxyInfo();
		arProxyNodeInfo.setNodeName(CommonService.getInstance()
				.getLocalHostAsTrust().getName());
		arProxyNodeInfo.setPort(CommonService.getInstance().getServerPort());
		arProxyNodeInfo.setProtocol(CommonService.getInstance()
				.getServerProtocol());
		arProxyNodeInfo.setLoginUUID(retrieveCurrentAuthUUID(true));

		String taskUUID = testInfo.getTaskUUID();
		try {

			IAssuredRecoveryService client = null;
			client = GetAssuredRecoveryService(arNode);

			if (client == null) {
				logger.error("Fail to get AR proxy client. register to Agent fail.");
				return false;

			}

			client.addArProxyToNode(arProxyNodeInfo, arNode.getNodeUUID(),
					taskUUID, addOrRemove);

			// The scheduler is only touched after the agent call succeeds. The agent case passes
			// an empty datastore UUID, unlike the RPS case.
			if (testInfo.hasAdvancedScheduler()) {
				if (addOrRemove)
					ArSchedulerManager.getInstance().addScheduler(
							testInfo.getTaskUUID(),
							testInfo.getAdvanceSchedule(),
							arNode.getNodeUUID(), "");
				else
					ArSchedulerManager.getInstance().removeScheduler(
							testInfo.getTaskUUID(), arNode.getNodeUUID());
			}

		} catch (Exception e) {
			logger.error("fail to add AR to agent."
					+ "error:" + e.getMessage());
			return false;
		}

		return true;
	}

}
