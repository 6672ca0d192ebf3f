/*
 * Validates cloud standby targets and looks up previously created cloud VMs, all driven by the
 * replication and failover job scripts. validateCloud connects through VCMCloudManager and, for
 * AmazonEC2, checks the proxy instance, each subnet and the security group against the configured
 * availability zone and VPC, then returns the connected compute object. validateCloudInstance
 * checks that the monitor server reports the configured proxy instance. checkCloudVMNameExist
 * searches cloud storage for a VM already owned by the agent and passes its UUID back through a
 * caller-supplied StringBuilder. Failures become ServiceException codes that carry the offending
 * ID.
 */
package com.ca.arcflash.ha.utils;

import com.arcserve.cloud.ICloudCompute;
import com.arcserve.cloud.ICloudStorage;
import com.arcserve.cloud.exception.CloudException;
import com.arcserve.cloud.model.compute.CloudInstance;
import com.arcserve.cloud.model.compute.CloudSecurityGroup;
import com.arcserve.cloud.model.compute.CloudSubnet;
import com.arcserve.cloud.request.CloudInstanceRequest;
import com.arcserve.cloud.request.CloudSecurityGroupRequest;
import com.arcserve.cloud.request.CloudSubnetRequest;
import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.ha.model.CloudSnapshotInfo;
import com.ca.arcflash.ha.model.JobScriptCombo;
import com.ca.arcflash.ha.model.ProductionServerRoot;
import com.ca.arcflash.ha.model.VCMD2DBackupInfo;
import com.ca.arcflash.ha.model.manager.CloudSnapshotModelManager;
import com.ca.arcflash.jobscript.failover.AmazonEC2;
import com.ca.arcflash.jobscript.failover.AmazonEC2NetworkAdapter;
import com.ca.arcflash.jobscript.failover.FailoverJobScript;
import com.ca.arcflash.jobscript.failover.NetworkAdapter;
import com.ca.arcflash.jobscript.failover.VirtualizationType;
import com.ca.arcflash.jobscript.replication.AmazonEC2Storage;
import com.ca.arcflash.jobscript.replication.ReplicationJobScript;
import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.WebServiceClientProxy;
import com.ca.arcflash.webservice.data.ServerCloudInfo;
import com.ca.arcflash.webservice.data.VersionInfo;
import com.ca.arcflash.webservice.service.HAService;
import com.ca.arcflash.webservice.service.ServiceException;

import java.util.List;

import org.apache.log4j.Logger;

public class VCMPolicyCloudUtils {

	private static final Logger logger = Logger.getLogger(VCMPolicyCloudUtils.class);

	/**
	 * Returns null when the virtual type is not a cloud hypervisor or the manager returns no
	 * object. Cloud types other than AmazonEC2 get only the connection check. Every other failure
	 * surfaces as a ServiceException.
	 */
	public static ICloudCompute validateCloud(JobScriptCombo jobScriptCombo) throws Exception {
		FailoverJobScript failoverJobScript = jobScriptCombo.getFailoverJobScript();
		ReplicationJobScript replicationJobScript = jobScriptCombo.getRepJobScript();
		VirtualizationType virtualType = failoverJobScript.getVirtualType();
		if (!HAService.getInstance().isHypervisorCloud(virtualType)) {
			return null;
		}
		// Filled only for AmazonEC2, so connection errors for other cloud types report an empty
		// platform name.
		String targetPlatform = "";
		if (virtualType == VirtualizationType.AmazonEC2) {
			// Assumes the first replication destination is an AmazonEC2Storage; any other type
			// throws ClassCastException here.
			AmazonEC2Storage ec2Storage = (AmazonEC2Storage) replicationJobScript.getReplicationDestination().get(0);
			targetPlatform = ec2Storage.getAwsServerName();
		}
		
		ICloudCompute cloudObject = null;
		try {
			cloudObject = VCMCloudManager.getCloudManger(replicationJobScript);
			if (cloudObject == null) {
				return null;
			}
		} catch (CloudException ce) {
			logger.error("Failed to create cloudObject for " + targetPlatform, ce);
			// An "AuthFailure" code, compared ignoring case, becomes a login error carrying the
			// platform and cloud message. Every other CloudException becomes a connect error.
			if (ce.getErrorCode().equalsIgnoreCase("AuthFailure")) {
				throw new ServiceException(FlashServiceErrorCode.VCM_VSB_CLOUD_LOGIN_ERROR, 
						new String[]{targetPlatform, ce.getMessage()});
			}
			throw new ServiceException(FlashServiceErrorCode.VCM_VSB_CLOUD_CONNECT_ERROR, targetPlatform);
		} catch (Exception e) {
			logger.error("Failed to create cloudObject for " + targetPlatform, e);
			throw new ServiceException(FlashServiceErrorCode.VCM_VSB_CLOUD_CONNECT_ERROR, targetPlatform);
		}
		
		if (virtualType == VirtualizationType.AmazonEC2) {
			AmazonEC2 ec2 = (AmazonEC2) failoverJobScript.getFailoverMechanism().get(0);
			try {
				logger.info("Checking EC2 proxy instance " + ec2.getProxyInstanceID());
				CloudInstanceRequest instanceRequest = new CloudInstanceRequest();
				instanceRequest.setInstanceId(ec2.getProxyInstanceID());
				CloudInstance inst = cloudObject.getInstance(instanceRequest);
				// A missing instance or blank zone is treated as an unusable proxy, not a zone
				// mismatch.
				if (inst == null || StringUtil.isEmptyOrNull(inst.getAvailabilityZone())) {
					throw new ServiceException(FlashServiceErrorCode.VCM_VSB_CLOUD_PROXY_INSTANCE_ERROR, 
							ec2.getProxyInstanceID());
				}
				// compareToIgnoreCase returns 0 for zones that differ only in case, so
				// "us-east-1a" and "US-EAST-1A" pass.
				if (inst.getAvailabilityZone().compareToIgnoreCase(ec2.getAvailibilityZone()) != 0) {
					logger.error(String.format("The available zone of cloud instance %s is not %s.", 
							ec2.getProxyInstanceID(), ec2.getAvailibilityZone()));
					throw new ServiceException(FlashServiceErrorCode.VCM_VSB_CLOUD_PROXY_INSTANCE_AVAILZONE_ERROR, 
							new String[]{ec2.getProxyInstanceID(), ec2.getAvailibilityZone()});
				}
			} catch(Exception e) {
				// ServiceExceptions thrown above are rethrown unchanged so their specific codes
				// survive. Only other failures, such as errors from getInstance, collapse into the
				// generic proxy-instance error.
				if (e instanceof ServiceException) {
					throw e;
				}
				logger.error("Failed to get cloud instance with id " + ec2.getProxyInstanceID(), e);
				throw new ServiceException(FlashServiceErrorCode.VCM_VSB_CLOUD_PROXY_INSTANCE_ERROR,
						ec2.getProxyInstanceID());
			}
			
			// Overwritten on every adapter, so the security-group check below compares against the
			// VPC of the last adapter in the list.
			String vpcID = "";
			List<NetworkAdapter> networkAdapters =  ec2.getNetworkAdapters();
			for (NetworkAdapter na : networkAdapters) {
				// Each adapter must be an AmazonEC2NetworkAdapter, or the cast throws.
				AmazonEC2NetworkAdapter ec2na = (AmazonEC2NetworkAdapter) na;
				vpcID = ec2na.getVpcID();
				try {
					logger.info("Checking EC2 subnet " + ec2na.getSubnetID());
					// A blank subnet ID is reported with the same code as a zone mismatch, so
					// callers cannot tell the two apart by code.
					if (StringUtil.isEmptyOrNull(ec2na.getSubnetID())) {
						throw new ServiceException(FlashServiceErrorCode.VCM_VSB_CLOUD_VPCSUBNET_AVAILZONE_ERROR, 
								ec2na.getSubnetID());
					}
					CloudSubnetRequest subnetRequest = new CloudSubnetRequest();
					subnetRequest.setSubnetId(ec2na.getSubnetID());
					CloudSubnet subnet = cloudObject.getCloudSubnet(subnetRequest);
					if (subnet == null) {
						throw new ServiceException(FlashServiceErrorCode.VCM_VSB_CLOUD_VPCSUBNET_AVAILZONE_ERROR, 
								ec2na.getSubnetID());
					}
					
					// Each subnet must sit in the same zone as the proxy instance checked above,
					// compared ignoring case.
					if (subnet.getAvailabilityZone().compareToIgnoreCase(ec2.getAvailibilityZone()) != 0) {
						logger.error(String.format("The available zone of subnet %s is not %s.", 
								ec2na.getSubnetID(), ec2.getAvailibilityZone()));
						throw new ServiceException(FlashServiceErrorCode.VCM_VSB_CLOUD_VPCSUBNET_AVAILZONE_ERROR, 
								ec2na.getSubnetID());
					}
				} catch(Exception e) {
					if (e instanceof ServiceException) {
						throw e;
					}
					logger.error("Failed to get subnet with id " + ec2na.getSubnetID(), e);
					throw new ServiceException(FlashServiceErrorCode.VCM_VSB_CLOUD_VPCSUBNET_AVAILZONE_ERROR,
							ec2na.getSubnetID());
				}
			}
			
			// Re-reads the same first destination used for targetPlatform, here to get the VM
			// security group ID.
			AmazonEC2Storage ec2Storage = (AmazonEC2Storage) replicationJobScript.getReplicationDestination().get(0);
			try {
				logger.info("Checking EC2 security group " + ec2Storage.getVmSecurityGroupID());
				CloudSecurityGroupRequest segroupRequest = new CloudSecurityGroupRequest();
				segroupRequest.setSecurityGroupId(ec2Storage.getVmSecurityGroupID());
				CloudSecurityGroup gp = cloudObject.getSecurityGroup(segroupRequest);
				if (gp == null) {
					throw new ServiceException(FlashServiceErrorCode.VCM_VSB_CLOUD_SECURITY_GROUP_ERROR,
							ec2Storage.getVmSecurityGroupID());
				}
				
				// The group's network ID must equal the adapters' VPC ID, ignoring case; the error
				// carries both IDs and the group ID.
				if (!gp.getNetworkId().equalsIgnoreCase(vpcID)) {
					logger.error(String.format("The VPC %s of security group %s is not same to %s.", 
							gp.getNetworkId(), ec2Storage.getVmSecurityGroupID(), vpcID));
					throw new ServiceException(FlashServiceErrorCode.VCM_VSB_CLOUD_SECURITY_GROUP_VPC_ERROR,
							new String[]{gp.getNetworkId(), ec2Storage.getVmSecurityGroupID(), vpcID});
				}
			} catch(Exception e) {
				if (e instanceof ServiceException) {
					throw e;
				}
				logger.error("Failed to get security group with id " + ec2Storage.getVmSecurityGroupID(), e);
				throw new ServiceException(FlashServiceErrorCode.VCM_VSB_CLOUD_SECURITY_GROUP_ERROR,
						ec2Storage.getVmSecurityGroupID());
			}
		}
		
		return cloudObject;
	}
	
	/**
	 * Only AmazonEC2 is checked; the MSAzure branch is empty and other types pass through without
	 * checks. The monitor server is queried remotely through monitorClient, so the ID it reports
	 * is the instance it is running on.
	 */
	public static void validateCloudInstance(ReplicationJobScript replicationJobScript, 
			VCMD2DBackupInfo vcmBackupInfo, WebServiceClientProxy monitorClient) throws ServiceException {
		VirtualizationType virtualType = replicationJobScript.getVirtualType();
		if (virtualType == VirtualizationType.AmazonEC2) {
			VersionInfo versionInfo = monitorClient.getServiceV2().getLiteVersionInfo(false);
			// A missing version or cloud info is treated as the monitor not running inside the
			// cloud.
			if (versionInfo == null || versionInfo.getServerCloudInfo() == null) {
				logger.info("Could not get server cloud info from monitor server.");
				throw new ServiceException(FlashServiceErrorCode.VCM_VSB_CLOUD_PROXY_INSTANCE_NOT_IN_CLOUD);
			}
			
			AmazonEC2Storage ec2Storage = (AmazonEC2Storage) replicationJobScript.getReplicationDestination().get(0);
			ServerCloudInfo serverCloudInfo = versionInfo.getServerCloudInfo();
			// The configured proxy ID must match the monitor's reported instance ID, ignoring
			// case.
			if (!ec2Storage.getProxyInstanceID().equalsIgnoreCase(serverCloudInfo.getInstanceId())) {
				logger.info(String.format("The instance ID of the monitor server is %s, which does not match %s configured in VSB task.",
						serverCloudInfo.getInstanceId(), ec2Storage.getProxyInstanceID()));
				throw new ServiceException(FlashServiceErrorCode.VCM_VSB_CLOUD_PROXY_INSTANCE_NOT_MATCH, 
						ec2Storage.getProxyInstanceID());
			}
		} else if (virtualType == VirtualizationType.MSAzure) {
		}
	}
	
	/**
	 * Returns true after appending a VM UUID to vmUUID, and false when none is found or any step
	 * throws. The UUID is appended, so a non-empty builder would end up holding concatenated text.
	 * Returns false at once for non-cloud types.
	 */
	public static boolean checkCloudVMNameExist(ReplicationJobScript replicationJobScript, String vmName,  StringBuilder vmUUID, ICloudCompute cloudOBJ) {
		if (!HAService.getInstance().isHypervisorCloud(replicationJobScript.getVirtualType())) {
			return false;
		}
		
		ICloudStorage cloudStorageOBJ = null;
		try {
			cloudStorageOBJ = VCMCloudManager.getCloudStorage(replicationJobScript);
			String prefix = VCMCloudManager.getCloudSnapshotStoragePrefix(replicationJobScript);
			// First source: an ownership record found in storage under the agent's GUID and the
			// snapshot prefix.
			ProductionServerRoot serverRoot = HAService.getInstance().ifVmOwnedByAgent(cloudStorageOBJ, replicationJobScript.getAFGuid(), prefix);
			if ((serverRoot != null) && (serverRoot.getReplicaRoot() != null) && !StringUtil.isEmptyOrNull(serverRoot.getReplicaRoot().getVmuuid())) {
				logger.info(String.format("The virtual machine %s (%s) was created against the current agent. Reuse it.",
						serverRoot.getReplicaRoot().getVmname(), serverRoot.getReplicaRoot().getVmuuid()));
				
				// Syncs the local repository with the found record before reporting the reuse.
				HAService.getInstance().updateLocalRepository(serverRoot);
				vmUUID.append(serverRoot.getReplicaRoot().getVmuuid());
				return true;
			}
			
			// Fallback source: the snapshot info stored under the same prefix. A missing record or
			// blank VM ID means no VM to reuse.
			CloudSnapshotModelManager cloudSnapshotMgr = new CloudSnapshotModelManager(cloudStorageOBJ, prefix);
			CloudSnapshotInfo snapshotInfo = cloudSnapshotMgr.getSnapshotInfo();
			if (snapshotInfo == null) { 
				logger.error("can't get the snapshot infomation.");
				return false;
			}
			
			if (StringUtil.isEmptyOrNull(snapshotInfo.getVmId())) {
				return false;
			}
			logger.info(String.format("The virtual machine %s (%s) was created against the current agent on snapshotinfo. Reuse it.",
					snapshotInfo.getVmName(), snapshotInfo.getVmId()));
			vmUUID.append(snapshotInfo.getVmId());
		} catch (Exception e) {
			// Any exception, including connection failure, is reported as "not found" rather than
			// thrown.
			logger.error("Failed to get all cloud instances, ", e);
			return false;
		} finally {
			if (cloudStorageOBJ != null) {
				try {
					cloudStorageOBJ.disconnect();
					cloudStorageOBJ = null;
				} catch (Exception e2) {
				}
			}
		}
		
		return true;
	}

	/**
	 * AmazonEC2 reports no UEFI support and MSAzure reports support. Any other type, including
	 * null, falls through to false.
	 */
	public static boolean isTargetPlatformSupportUEFI(VirtualizationType virtualType) {
		if (virtualType == VirtualizationType.AmazonEC2) {
			return false;
		} else if (virtualType == VirtualizationType.MSAzure) {
			return true;
		}
		return false;
	}
}
