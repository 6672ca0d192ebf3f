/*
 * Supplies the EC2 steps of CloudBaseReplicationCommand: building the cloud connection details
 * from the job's AmazonEC2Storage destination, reading and writing the node's ProductionServerRoot
 * in the repository file, and writing a new VM name and UUID back into the job script.
 * loadVMFromRepository goes through the inherited loadProductionServerRoot and yields a VM only
 * once saveVMUUIDToRepository has stored a UUID.
 */
package com.ca.arcflash.webservice.replication;

import java.util.ArrayList;
import java.util.Arrays;

import com.arcserve.cloud.ICloudStorage;
import com.ca.arcflash.common.CommonUtil;
import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.common.modelmanager.RepositoryUtil;
import com.ca.arcflash.ha.model.DiskSize;
import com.ca.arcflash.ha.model.ProductionServerRoot;
import com.ca.arcflash.ha.model.ReplicaRoot;
import com.ca.arcflash.ha.model.VirtualMachineInfo;
import com.ca.arcflash.ha.utils.VCMCloudManager.CloudInfo;
import com.ca.arcflash.jobscript.failover.VirtualizationType;
import com.ca.arcflash.jobscript.replication.AmazonEC2Storage;
import com.ca.arcflash.jobscript.replication.DiskDestination;
import com.ca.arcflash.jobscript.replication.ReplicationDestination;
import com.ca.arcflash.jobscript.replication.ReplicationJobScript;
import com.ca.arcflash.webservice.service.HAService;

/**
 * Replication to an Amazon EC2 standby VM. The VM is kept in the repository
 * (Configuration\repository.xml, also uploaded to the bucket).
 */
public class EC2ReplicationCommand extends CloudBaseReplicationCommand {
	private static final long serialVersionUID = 1L;

	@Override
	CloudInfo getCloudInfo(String afGuid, ReplicationDestination replicationDestination) {
		// Throws ClassCastException when the destination is not AmazonEC2Storage.
		AmazonEC2Storage ec2 = (AmazonEC2Storage) replicationDestination;
		CloudInfo cloudInfo = new CloudInfo();
		cloudInfo.virtualType = VirtualizationType.AmazonEC2;
		cloudInfo.hostname = ec2.getAwsServerName();
		// The access and secret keys travel in the username and password fields of CloudInfo.
		cloudInfo.username = ec2.getAccessKey();
		cloudInfo.password = ec2.getSecretKey();
		cloudInfo.vmName = ec2.getVmName();
		cloudInfo.awsRegion = ec2.getAwsRegion();
		cloudInfo.proxyInstanceID = ec2.getProxyInstanceID();
		cloudInfo.availibilityZone = ec2.getAvailibilityZone();
		cloudInfo.vmInstanceType = ec2.getVmInstanceType();
		cloudInfo.vmSecurityGroupID = ec2.getVmSecurityGroupID();
		cloudInfo.ebsVolumeType = ec2.getEbsVolumeType();
		cloudInfo.ebsVolumeIOPSRatio = ec2.getEbsVolumeIOPSRatio();
		// Copied into an ArrayList so the list can grow, unlike the fixed-size list Arrays.asList
		// returns.
		cloudInfo.subnets = new ArrayList<String>(Arrays.asList(ec2.getSubnetID()));
		cloudInfo.enableAssignPublicIP = ec2.isEnableAssignPublicIP();
		return cloudInfo;
	}

	private static RepositoryUtil repository() {
		return RepositoryUtil.getInstance(CommonUtil.D2DInstallPath + "Configuration\\repository.xml");
	}

	@Override
	protected VirtualMachineInfo loadVMFromRepository(ReplicationJobScript jobScript, ICloudStorage cloudStorage,
			boolean fromLocal) throws Exception {
		ReplicaRoot replicaRoot = loadProductionServerRoot(jobScript, cloudStorage, fromLocal);
		// A missing entry and an empty VM UUID both mean no standby VM is recorded, so null is
		// returned.
		if (replicaRoot == null || StringUtil.isEmptyOrNull(replicaRoot.getVmuuid())) {
			return null;
		}
		VirtualMachineInfo vmInfo = new VirtualMachineInfo();
		vmInfo.setVmName(replicaRoot.getVmname());
		vmInfo.setVmGUID(replicaRoot.getVmuuid());
		return vmInfo;
	}

	@Override
	protected ReplicaRoot loadProductionServerRootFromRepository(ReplicationJobScript jobScript) {
		ProductionServerRoot root = repository().getProductionServerRoot(jobScript.getAFGuid());
		return root == null ? null : root.getReplicaRoot();
	}

	/**
	 * Keeps the VM, the newest replicated session (when given) and the disk sizes of the job
	 * script in the node's entry.
	 */
	@Override
	boolean saveVMUUIDToRepository(VirtualMachineInfo vmInfo, String afGuid, ReplicationJobScript jobScript,
			String latestSessGuid) {
		ProductionServerRoot root = repository().getProductionServerRoot(afGuid);
		// A node with no entry gets a new root holding an empty ReplicaRoot, so the setters below
		// have a replica root to fill.
		if (root == null) {
			root = new ProductionServerRoot();
			root.setProductionServerAFUID(afGuid);
			root.setReplicaRoot(new ReplicaRoot());
		}
		root.getReplicaRoot().setVmuuid(vmInfo.getVmGUID());
		root.getReplicaRoot().setVmname(vmInfo.getVmName());
		// A null session GUID keeps the one stored before.
		if (latestSessGuid != null) {
			root.getReplicaRoot().setLastSessionGuid(latestSessGuid);
		}
		// Sizes are replaced, not merged: afterwards the entry lists exactly the disks of the
		// first replication destination.
		root.getDiskSizes().clear();
		for (DiskDestination disk : jobScript.getReplicationDestination().get(0).getDiskDestinations()) {
			DiskSize size = new DiskSize();
			size.setDiskSignature(disk.getDisk().getSignature());
			size.setSize(disk.getDisk().getSize());
			root.getDiskSizes().add(size);
		}
		repository().saveProductionServerRoot(root);
		// Returns true whenever saveProductionServerRoot returns without throwing.
		return true;
	}

	@Override
	void updateReplicationAndFailoverScript(String afGuid, String vmName, String vmGuid) {
		// Only the first destination of the inherited jobScript is changed before HAService
		// persists the script.
		ReplicationDestination destination = jobScript.getReplicationDestination().get(0);
		destination.setVmName(vmName);
		destination.setVmUUID(vmGuid);
		HAService.getInstance().updateRepJobScript(jobScript);
	}

	@Override
	protected boolean isForceMergeAllSessions(ReplicationJobScript jobScript) {
		// EC2 replication never forces all sessions to be merged.
		return false;
	}
}
