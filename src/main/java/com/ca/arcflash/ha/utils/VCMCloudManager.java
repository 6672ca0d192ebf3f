/*
 * Connects to Amazon EC2 or Azure for virtual standby and carries out the cloud steps. The
 * getCloudManger and getCloudStorage overloads read a failover or replication job script, build
 * its connection settings through getCloudConnection, and return a connected compute or storage
 * client. The remaining public helpers take that client to create, reconfigure, start, stop and
 * delete instances, disks, snapshots and network interfaces, and to upload, read or delete objects
 * under a prefix in one fixed bucket. The second part keeps a local copy of three EC2 driver
 * archives. downloadUnzipEC2Drivers compares each archive's remote ETag with an XML record in the
 * driver folder, downloads through downLoadFile with MD5 checks and retries, unzips all three
 * archives, and only then saves the record.
 */
package com.ca.arcflash.ha.utils;

import com.arcserve.cloud.CloudProviderFactory;
import com.arcserve.cloud.ICloudCompute;
import com.arcserve.cloud.ICloudStorage;
import com.arcserve.cloud.exception.CloudException;
import com.arcserve.cloud.export.V2Cloud_Export;
import com.arcserve.cloud.model.CloudCredentials;
import com.arcserve.cloud.model.CloudProvider;
import com.arcserve.cloud.model.CloudProxy;
import com.arcserve.cloud.model.compute.CloudBlockDeviceMapping;
import com.arcserve.cloud.model.compute.CloudDisk;
import com.arcserve.cloud.model.compute.CloudInstance;
import com.arcserve.cloud.model.compute.CloudInstanceState;
import com.arcserve.cloud.model.compute.CloudNetworkInterface;
import com.arcserve.cloud.model.compute.CloudSnapshot;
import com.arcserve.cloud.request.CloudDiskRequest;
import com.arcserve.cloud.request.CloudInstanceRequest;
import com.arcserve.cloud.request.CloudNetworkRequest;
import com.arcserve.cloud.request.CloudObjectRequest;
import com.arcserve.cloud.request.CloudSnapshotRequest;
import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.failover.model.BackupInfo;
import com.ca.arcflash.failover.model.Disk;
import com.ca.arcflash.ha.model.CloudDiskSnapshotInfo;
import com.ca.arcflash.ha.model.CloudDriverFileInfo;
import com.ca.arcflash.ha.model.CloudSnapshotSessionInfo;
import com.ca.arcflash.ha.model.VirtualMachineInfo;
import com.ca.arcflash.ha.model.manager.CloudDriverFilesManager;
import com.ca.arcflash.jobscript.failover.AmazonEC2;
import com.ca.arcflash.jobscript.failover.FailoverJobScript;
import com.ca.arcflash.jobscript.failover.IPAddressInfo;
import com.ca.arcflash.jobscript.failover.VirtualizationType;
import com.ca.arcflash.jobscript.replication.AmazonEC2Storage;
import com.ca.arcflash.jobscript.replication.ReplicationJobScript;
import com.ca.arcflash.webservice.data.cloud.FlashCloudDisk;
import com.ca.arcflash.webservice.replication.CloudConversionManager;
import com.ca.arcflash.webservice.replication.SessionInfo;
import com.ca.arcflash.webservice.service.HAService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;

/**
 * All members are static and no connection is cached, so callers keep the client returned by
 * getCloudManger or getCloudStorage and pass it to every helper.
 */
public class VCMCloudManager {
	private static final Logger logger = Logger
			.getLogger(VCMCloudManager.class);

	/**
	 * The site of the EC2 driver packages: the setting arcflash.ec2DriverSite, read when the
	 * class is loaded; unset, this machine.
	 */
	private static String ec2_driver_site = System.getProperty("arcflash.ec2DriverSite", "http://127.0.0.1");
	/**
	 * The three remote locations are built once, from the site value read when the class is
	 * loaded, so changing the system property later does not move them.
	 */
	private static String ec2_config_url = ec2_driver_site + "/EC2Config/EC2Install.zip";
	private static String ec2_pv_url_12 = ec2_driver_site + "/Drivers/AWSPVDriverSetup.zip";
	private static String ec2_pv_url_08 = ec2_driver_site + "/Drivers/Citrix-Win_PV.zip";

	/**
	 * Local archive names inside the driver folder; getRemoteDriverFileInfo also stores them as
	 * the file names that needDownload matches against the XML record, so renaming one makes that
	 * archive look unrecorded.
	 */
	private static String ec2_local_config = "Install.zip";
	private static String ec2_local_pv_12 = "AWSPVDriverSetup.zip";
	private static String ec2_local_pv_08 = "Citrix-Win_PV.zip";
	/**
	 * Name of the XML record of downloaded archives, kept in the same folder as the archives.
	 */
	private static String cloud_driver_files = "cloud_driver_files.xml";

	/**
	 * uploadToCloud, deleteFileFromCloud and getFileFromStorage all use this one bucket, so
	 * callers keep their data apart only through the object prefix, for example the one from
	 * getCloudSnapshotStoragePrefix.
	 */
	private static String cloudBucketName = "arcserve-udp-vsb-bucket";

	/**
	 * Result codes from downLoadaFile.
	 */
	private static int RES_OK = 0;
	private static int RES_FAILED = 1;
	/**
	 * downLoadFile tries again on this code. It also tries again when it sets RES_FAILED itself
	 * after an MD5 mismatch, but RES_FAILED returned by downLoadaFile ends its loop.
	 */
	private static int RES_CONNECTION_RESET = 2; 

	/**
	 * Holds what getCloudConnection extracts from a job script. For Azure only provider is set, so
	 * credentials, region and proxy stay null; proxy is also null for every failover job and for
	 * replication jobs without a proxy.
	 */
	private static class VCMCloudConnection {
		CloudProvider provider;
		CloudCredentials credentials;
		String region;
		CloudProxy proxy;
	}

	/**
	 * Plain settings carrier that callers fill from the plan. createCloudInstance may overwrite
	 * vmInstanceType for 32-bit guests, so after that call the object holds the type actually
	 * requested.
	 */
	public static class CloudInfo {
		public VirtualizationType virtualType;
		public String hostname;
		public String username;
		public String password;
		public String vmName;
		public String awsRegion;
		public String proxyInstanceID;
		public String availibilityZone;
		public String vmInstanceType;
		public String vmSecurityGroupID;
		public String ebsVolumeType;
		public int ebsVolumeIOPSRatio;
		/**
		 * createCloudInstance reads only element 0; null leaves the network interface without a
		 * subnet ID.
		 */
		public List<String> subnets;
		public String publicIp;
		/**
		 * Compared by value with 6.0, 6.1, 6.2, 6.3 and 10.0 to choose the EC2 platform; anything
		 * below 6.0 maps to Windows 2003, and any other value makes createCloudInstance return
		 * null.
		 */
		public BigDecimal vmOSVer;
		public boolean isOSX86;
		public boolean isUEFI;
		public boolean enableAssignPublicIP;
	}

	/**
	 * Returns a connected compute client with its region set. It returns null when the job's
	 * virtualization type is not a cloud hypervisor, when getCloudConnection has no mapping for
	 * it, or when the factory has no implementation for the provider. The message is logged at
	 * debug level.
	 */
	public static ICloudCompute getCloudManger(FailoverJobScript failoverJobScript)
			throws CloudException {
		if (!HAService.getInstance().isHypervisorCloud(failoverJobScript.getVirtualType())) {
			return null;
		}
		VCMCloudConnection conn = getCloudConnection(failoverJobScript);
		
		if (conn == null) {
			return null;
		}
		
		ICloudCompute cloudObject = CloudProviderFactory
				.getCloudComputeProviderImpl(conn.provider);
		if (cloudObject == null) {
			return null;
		}
		
		// The proxy is printed only when one with a host exists. getCloudConnection never sets a
		// proxy for failover jobs, so this overload always logs No Proxy and connects without one.
		String msg = String.format("Connect to Amazon EC2 AWS (region %s), ID: %s, %s.",
				conn.region, conn.credentials.getClientID(), 
				conn.proxy != null && 
				conn.proxy.getProxyHost() != null ? conn.proxy.toString() : "No Proxy");
		logger.debug(msg);
		cloudObject.connect(conn.credentials, conn.proxy);
		cloudObject.setRegion(conn.region);
		return cloudObject;
	}
	
	/**
	 * Follows the same sequence as the failover overload, but the connection can carry the proxy
	 * configured on the EC2 storage destination, and the message is logged at info level.
	 */
	public static ICloudCompute getCloudManger(ReplicationJobScript replicationJobScript)
			throws CloudException {
		if (!HAService.getInstance().isHypervisorCloud(replicationJobScript.getVirtualType())) {
			return null;
		}
		VCMCloudConnection conn = getCloudConnection(replicationJobScript);
		
		if (conn == null) {
			return null;
		}
		
		ICloudCompute cloudObject = CloudProviderFactory
				.getCloudComputeProviderImpl(conn.provider);
		if (cloudObject == null) {
			return null;
		}
		
		String msg = String.format("Connect to Amazon EC2 AWS (region %s), ID: %s, %s.",
				conn.region, conn.credentials.getClientID(), 
				conn.proxy != null && 
				conn.proxy.getProxyHost() != null ? conn.proxy.toString() : "No Proxy");
		logger.info(msg);
		cloudObject.connect(conn.credentials, conn.proxy);
		cloudObject.setRegion(conn.region);
		return cloudObject;
	}

	/**
	 * Storage counterpart of getCloudManger, with the same three null returns. It calls
	 * setStorageRegion instead of setRegion and logs nothing, and as a failover form it always
	 * connects without a proxy.
	 */
	public static ICloudStorage getCloudStorage(FailoverJobScript failoverJobScript)
			throws CloudException {
		if (!HAService.getInstance().isHypervisorCloud(failoverJobScript.getVirtualType())) {
			return null;
		}
		VCMCloudConnection conn = getCloudConnection(failoverJobScript);
		
		if (conn == null) {
			return null;
		}
		
		ICloudStorage cloudStorage = CloudProviderFactory
				.getCloudStorageProviderImpl(conn.provider);
		if (cloudStorage == null) {
			return null;
		}
		
		cloudStorage.connect(conn.credentials, conn.proxy);
		cloudStorage.setStorageRegion(conn.region);
		return cloudStorage;
	}

	/**
	 * Replication form of getCloudStorage; it passes the proxy from the EC2 storage destination
	 * when one is enabled.
	 */
	public static ICloudStorage getCloudStorage(ReplicationJobScript replicationJobScript)
			throws CloudException {
		if (!HAService.getInstance().isHypervisorCloud(replicationJobScript.getVirtualType())) {
			return null;
		}
		VCMCloudConnection conn = getCloudConnection(replicationJobScript);
		
		if (conn == null) {
			return null;
		}
		
		ICloudStorage cloudStorage = CloudProviderFactory
				.getCloudStorageProviderImpl(conn.provider);
		if (cloudStorage == null) {
			return null;
		}
		
		cloudStorage.connect(conn.credentials, conn.proxy);
		cloudStorage.setStorageRegion(conn.region);
		return cloudStorage;
	}
	
	/**
	 * Builds the object prefix inside the shared bucket. For EC2 the prefix is guid/region/zone:
	 * guid abc, region us-east-1 and zone us-east-1a give abc/us-east-1/us-east-1a. For Azure it
	 * is the guid alone, and any other type gives an empty prefix.
	 */
	public static String getCloudSnapshotStoragePrefix(FailoverJobScript failoverJobScript) {
		VirtualizationType virtualType = failoverJobScript.getVirtualType();
		String	cloudSnapshotStoragePrefix = "";
		if (virtualType == VirtualizationType.AmazonEC2) {
			// The first failover mechanism must be an AmazonEC2, otherwise the cast throws
			// ClassCastException.
			AmazonEC2 ec2 = (AmazonEC2) failoverJobScript.getFailoverMechanism().get(0);
			cloudSnapshotStoragePrefix = failoverJobScript.getAFGuid() + "/" + ec2.getAwsRegion() 
					+ "/" + ec2.getAvailibilityZone();
		} else if (virtualType == VirtualizationType.MSAzure) {
			cloudSnapshotStoragePrefix = failoverJobScript.getAFGuid();
		}
		return cloudSnapshotStoragePrefix;
	}

	/**
	 * Same layout as the failover form, read from the first replication destination, which must be
	 * an AmazonEC2Storage for EC2. With the same guid, region and zone both forms give the same
	 * prefix.
	 */
	public static String getCloudSnapshotStoragePrefix(ReplicationJobScript replicationJobScript) {
		VirtualizationType virtualType = replicationJobScript.getVirtualType();
		String	cloudSnapshotStoragePrefix = "";
		if (virtualType == VirtualizationType.AmazonEC2) {
			AmazonEC2Storage ec2Storage = (AmazonEC2Storage) replicationJobScript.getReplicationDestination().get(0);
			cloudSnapshotStoragePrefix = replicationJobScript.getAFGuid() + "/" 
					+ ec2Storage.getAwsRegion() + "/" + ec2Storage.getAvailibilityZone();
		} else if (virtualType == VirtualizationType.MSAzure) {
			cloudSnapshotStoragePrefix = replicationJobScript.getAFGuid();
		}
		return cloudSnapshotStoragePrefix;
	}

	/**
	 * Builds the instance request and creates the instance, passing false as the second argument.
	 * For EC2 it then deletes every volume the new instance came with. It returns a
	 * VirtualMachineInfo with the plan name and the new instance ID, or null, before anything is
	 * created, when EC2 has no platform for vmOSVer. Errors from the image lookup or from creation
	 * propagate.
	 */
	public static VirtualMachineInfo createCloudInstance(String afGuid,
			ICloudCompute cloudOBJ,
			CloudInfo cloudInfo,
			BackupInfo backupInfo) throws Exception {
		// create new vm in cloud
		CloudInstance instance = new CloudInstance();
		if (cloudInfo.virtualType == VirtualizationType.AmazonEC2) {
			String architecture = "x86_64";
			// 32-bit guests get the i386 architecture, and any instance type outside the seven
			// listed is replaced with t2.medium. The new type is written back into cloudInfo, so
			// setInstanceType and the log below use it. For example m4.large becomes t2.medium,
			// while T2.SMALL stays because the compare ignores case.
			if (cloudInfo.isOSX86) {
				architecture = "i386";
				if (cloudInfo.vmInstanceType.compareToIgnoreCase("t1.micro") != 0 &&
					cloudInfo.vmInstanceType.compareToIgnoreCase("m1.small") != 0 &&
					cloudInfo.vmInstanceType.compareToIgnoreCase("c1.medium") != 0 &&
					cloudInfo.vmInstanceType.compareToIgnoreCase("m1.medium") != 0 &&
				    cloudInfo.vmInstanceType.compareToIgnoreCase("t2.micro") != 0 &&
					cloudInfo.vmInstanceType.compareToIgnoreCase("t2.small") != 0 &&
					cloudInfo.vmInstanceType.compareToIgnoreCase("t2.medium") != 0) {
					cloudInfo.vmInstanceType =  "t2.medium";
					logger.info("Change instance type to " + cloudInfo.vmInstanceType + " for x86 Windows OSes.");
				}
			}
			instance.setArchitecture(architecture);
			String platform="";
			// BigDecimal.compareTo ignores scale, so 6.10 matches 6.1 and 10.00 matches 10.0.
			// Values such as 6.4 or 10.1 reach the error branch, and the method returns null
			// without creating an instance.
			if (cloudInfo.vmOSVer.compareTo(new BigDecimal("6.0")) < 0) {
				platform = "windows 2003";
			} else if (cloudInfo.vmOSVer.compareTo(new BigDecimal("6.0")) == 0) {
				platform = "windows 2008";
			} else if (cloudInfo.vmOSVer.compareTo(new BigDecimal("6.1")) == 0) {
				platform = "windows 2008 R2 C";
			} else if (cloudInfo.vmOSVer.compareTo(new BigDecimal("6.2")) == 0) {
				platform = "windows 2012";
			} else if (cloudInfo.vmOSVer.compareTo(new BigDecimal("6.3")) == 0) {
				platform = "windows 2012 R2";
			} else if (cloudInfo.vmOSVer.compareTo(new BigDecimal("10.0")) == 0) {
				platform = "windows 2016";
			} else {
				logger.error("Amazon EC2 does not support source machine's OS version " + cloudInfo.vmOSVer.toString() + ".");
				return null;
			}
			instance.setPlatform(platform);
			
			// The instance goes to the image lookup after its architecture and platform are set,
			// and the returned ID is stored on it for creation.
			String imageId = V2Cloud_Export.getImageId(instance, cloudInfo.awsRegion);
			instance.setImageId(imageId);
			String msg = String.format("Get Image ID %s for platform %s/%s", instance.getImageId(), instance.getPlatform(), instance.getArchitecture());
			logger.info(msg);
		}
		instance.setAvailabilityZone(cloudInfo.availibilityZone);
		instance.setInstanceName(cloudInfo.vmName);
		instance.setInstanceType(cloudInfo.vmInstanceType);
		// Now we use only one security group
		List<String> securityGroups = new ArrayList<String>();
		securityGroups.add(cloudInfo.vmSecurityGroupID);
		instance.setSecurityGroups(securityGroups);

		List<CloudNetworkInterface> networkInterfaces = new ArrayList<CloudNetworkInterface>();
		CloudNetworkInterface networkInterface = new CloudNetworkInterface();
		networkInterface.setAssignPublicIp(cloudInfo.enableAssignPublicIP);
		// With a non-null but empty subnet list, get(0) throws IndexOutOfBoundsException before
		// the instance is created.
		if (cloudInfo.subnets!=null) {
			networkInterface.setSubnetId(cloudInfo.subnets.get(0)); //Now we just use the first subnet.
		}
		// The one-group list set on the instance is also given to its single network interface.
		networkInterface.setGroups(securityGroups);
		networkInterfaces.add(networkInterface);
		instance.setNetworkInterfaces(networkInterfaces);

		// With backupInfo the description is the formatted server info, a newline, then the node
		// line; without it, guid abc gives just NodeID: abc.
		String vmDesc = "";
		if(backupInfo != null){
			// For D2D, we use the server info as description.
			vmDesc = backupInfo.getServerInfo().toFomattedString();
			vmDesc = vmDesc + "\n";
		}
		vmDesc = vmDesc + "NodeID: " + afGuid;
		instance.setInstanceDesc(vmDesc);
		String msg = String.format("Create VM %s, type %s, security group %s, subnets %s", cloudInfo.vmName, cloudInfo.vmInstanceType, 
				cloudInfo.vmSecurityGroupID, String.valueOf(cloudInfo.subnets));
		logger.info(msg);

		// The returned instance supplies the ID recorded below and the block mapping whose volumes
		// are deleted next.
		CloudInstance result = cloudOBJ.createCloudInstance(instance, false);

		logger.info(String.format("VM with ID %s is created successfully.", 
				result.getInstanceId()));

		VirtualMachineInfo vmInfo = new VirtualMachineInfo();
		vmInfo.setVmName(cloudInfo.vmName);
		vmInfo.setVmGUID(result.getInstanceId());
		
		if (cloudInfo.virtualType == VirtualizationType.AmazonEC2) {
			// After creating vm, there are some unwanted disks attached.
			// So we have to detach and then delete them.
			List<CloudBlockDeviceMapping> blockDevices = result.getBlockMapping();
			// Each volume is deleted in its own try, so a failed deletion is logged, the others
			// still run, and creation still succeeds; the returned info does not report the
			// failure.
			for (CloudBlockDeviceMapping blockDevice : blockDevices) {
				try {
					String volumeID = blockDevice.getVolumeId();
					logger.info(String.format("Delete %s. ", volumeID)); 
					deleteDisk(cloudOBJ, volumeID);
				} catch (Exception e) {
					logger.error("Post create VM." + e.getMessage(), e);
				}
			}
		}

		return vmInfo;
	}
	
	/**
	 * Terminates through a request that asks to wait for completion; provider errors propagate as
	 * CloudException.
	 */
	public static void deleteCloudInstance(ICloudCompute cloudOBJ,
			String instanceID) throws CloudException {
		logger.info("Deleting VM " + instanceID);
		CloudInstanceRequest request = new CloudInstanceRequest();
		request.setInstanceId(instanceID);
		request.setWaitRequestComplete(true);
		cloudOBJ.terminateInstance(request);
	}

	/**
	 * Uploads localFile as remoteFile under prefix in the shared bucket and returns the storage
	 * client's result; errors propagate.
	 */
	public static boolean uploadToCloud(ICloudStorage cloudStorageOBJ,
			String prefix, String localFile, String remoteFile) throws Exception {
		CloudObjectRequest request = new CloudObjectRequest();
		request.setBucketName(cloudBucketName);
		request.setObjectPrefix(prefix);
		request.setFileName(localFile);
		request.setRemoteName(remoteFile);
		logger.info(String.format("Upload file %s to Storage %s/%s", localFile, request.getObjectPrefix(), request.getRemoteName()));
		return cloudStorageOBJ.uploadFile(request);
	}

	/**
	 * Deletes remoteFile under prefix in the shared bucket and returns the storage client's
	 * result; errors propagate.
	 */
	public static boolean deleteFileFromCloud(ICloudStorage cloudStorageOBJ, String prefix, String remoteFile)
			throws Exception {
		CloudObjectRequest request = new CloudObjectRequest();
		request.setBucketName(cloudBucketName);
		request.setObjectPrefix(prefix);
		request.setRemoteName(remoteFile);
		logger.info(String.format("Delete files on Storage %s/%s", request.getObjectPrefix(), request.getRemoteName()));
		return cloudStorageOBJ.deleteFile(request);
	}
	
	/**
	 * Returns the stream the storage client gives for remoteFile under prefix; the caller owns it
	 * and must close it.
	 */
	public static InputStream getFileFromStorage(ICloudStorage cloudStorageOBJ, String prefix, String remoteFile)
			throws Exception {
		CloudObjectRequest request = new CloudObjectRequest();
		request.setBucketName(cloudBucketName);
		request.setObjectPrefix(prefix);
		request.setRemoteName(remoteFile);
		return cloudStorageOBJ.getFile(request);
	}

	/**
	 * An instance counts as present when it is found, is not terminated and is in the plan's
	 * availability zone; its cloud name is then appended to vmName so the caller can compare it
	 * with the plan. Any error is logged and reported as absent. vmName is appended to and never
	 * cleared, so callers pass an empty builder.
	 */
	public static boolean isCloudVmExist(ICloudCompute cloudOBJ, CloudInfo cloudInfo, VirtualMachineInfo vmInfo, StringBuilder vmName) {
		boolean isExist = false;
		try {
			// check if existing
			CloudInstanceRequest request = new CloudInstanceRequest();
			request.setInstanceId(vmInfo.getVmGUID());
			// refresh
			CloudInstance inst = cloudOBJ.getInstance(request);
			// Stopped or pending instances still count, because only Terminated is excluded. An
			// instance in a zone other than the plan's counts as absent.
			if(inst != null && 
					inst.getState()!= CloudInstanceState.Terminated
					&& cloudInfo.availibilityZone.equalsIgnoreCase(inst.getAvailabilityZone())) {
				// get vm name in cloud for checking if the vm name is changed
				vmName.append(inst.getInstanceName());
				isExist = true;
			}
		} catch (Exception e) {
			logger.error("Failed to check if cloud instance " + vmInfo.getVmGUID() + " exists", e);
		}
		
		return isExist;
	}
	
	/**
	 * Aligns an existing instance with the plan in two separate try blocks: first instance type
	 * and security group, then display name. A failure in the first is logged and does not stop
	 * the rename, and nothing is thrown to the caller. vmInfo's name changes only after the
	 * provider accepts the new name.
	 */
	public static void reconfigCloudVm(ICloudCompute cloudOBJ, CloudInfo cloudInfo, VirtualMachineInfo vmInfo) {
		// check the instance type and apply
		try {
			// get the current instance
			CloudInstanceRequest request = new CloudInstanceRequest();
			request.setInstanceId(vmInfo.getVmGUID());
			CloudInstance inst = cloudOBJ.getInstance(request);
			
			// For 32-bit guests the type is neither compared nor changed, matching the
			// substitution createCloudInstance makes for them.
			if (cloudInfo.isOSX86) {
				// Allow special instance types for Windows x86 OSes.
				logger.info("No need to check instance type for x86 Windows OSes.");
			} else if (!inst.getInstanceType().equalsIgnoreCase(cloudInfo.vmInstanceType)){
				String msg = String.format("Instance type is changed from %s to %s, need to update",
						inst.getInstanceType(), cloudInfo.vmInstanceType);
				logger.info(msg);
				cloudOBJ.assignInstanceType(vmInfo.getVmGUID(), cloudInfo.vmInstanceType);
			}

			// The plan's group only has to be one of the instance's groups. When it is missing,
			// the whole list is replaced by that single group: groups [a, b] with plan c become
			// [c], while [a, b] with plan b stay as they are.
			boolean isSecurityGroupExist = false;
			List<String> sgs = inst.getSecurityGroups();
			for (String sg : sgs) {
				if (sg.equalsIgnoreCase(cloudInfo.vmSecurityGroupID)) {
					isSecurityGroupExist = true;
					break;
				}
			}
			
			// Now we only support one security group.
			if (!isSecurityGroupExist) {
				String msg = String.format("Instance security group is changed from %s to %s, need to update",
						sgs.toString(), cloudInfo.vmSecurityGroupID);
				logger.info(msg);
				List<String> sgList = new ArrayList<String>();
				sgList.add(cloudInfo.vmSecurityGroupID);
				cloudOBJ.assignSecurityGroup(vmInfo.getVmGUID(), sgList);
			}
		} catch(Exception e) {
			logger.error("Failed to reconfig cloud instance", e);
		}
		
		// change vm display name
		try {
			// check if vm name in plan is changed and apply
			if (!vmInfo.getVmName().equalsIgnoreCase(cloudInfo.vmName)) {
				cloudOBJ.UpdateInstanceName(vmInfo.getVmGUID(), cloudInfo.vmName);
				vmInfo.setVmName(cloudInfo.vmName);
			}
		} catch(Exception e) {
			logger.error("Failed to reconfig cloud instance name", e);
		}
	}
	
	/**
	 * Returns the instance's block mapping, or null after logging when the lookup throws. A null
	 * instance also ends here, because dereferencing it throws inside the try.
	 */
	public static List<CloudBlockDeviceMapping> getInstanceDevices(ICloudCompute cloudOBJ, String vmUUID) throws Exception{
		try {
			CloudInstanceRequest request = new CloudInstanceRequest();
			request.setInstanceId(vmUUID);
			
			CloudInstance inst = cloudOBJ.getInstance(request);
			return inst.getBlockMapping();
		} catch(Exception e) {
			logger.error("Failed to get instance devices " + e.getMessage(), e);
		}
		return null;
	}
	
	/**
	 * Returns null both when the provider returns no instance, logged at debug level, and when the
	 * lookup throws, logged as an error without a stack trace; callers cannot tell the two apart.
	 */
	public static CloudInstanceState getInstanceState(ICloudCompute cloudOBJ, String vmUUID) throws Exception{
		try {
			CloudInstanceRequest request = new CloudInstanceRequest();
			request.setInstanceId(vmUUID);
			
			CloudInstance inst = cloudOBJ.getInstance(request);
			if(inst == null){
				logger.debug(String.format("The instance %s may not exist." ,vmUUID));
				return null;
			}
			logger.debug("The instance id is " + vmUUID + 
					".The state is " + inst.getState().toString());
			return inst.getState();
		} catch(Exception e) {
			logger.error("Failed to get instance state " + e.getMessage());
		}
		return null;
	}
	
	/**
	 * Starts the instance and asks to wait for completion. A non-null publicIp is put on the
	 * request and null leaves it unset; the provider's result is returned and errors propagate.
	 */
	public static boolean startInstance(ICloudCompute cloudOBJ,
			String vmID, String publicIp) throws Exception{
		// start vm
		CloudInstanceRequest request = new CloudInstanceRequest();
		request.setInstanceId(vmID);
		request.setWaitRequestComplete(true);
		if (publicIp!=null) {
			request.setIp(publicIp);
			logger.info(String.format("Starting VM %s with public IP %s", vmID, publicIp));
		} else {
			logger.info("Starting VM " + vmID);
		}
		return cloudOBJ.startInstance(request);
	}
	
	/**
	 * Stops the instance and asks to wait for completion; the provider's result is returned and
	 * errors propagate.
	 */
	public static boolean stopInstance(ICloudCompute cloudOBJ,
			String vmID) throws Exception{
		logger.info("Stopping VM " + vmID);
		CloudInstanceRequest request = new CloudInstanceRequest();
		request.setInstanceId(vmID);
		request.setWaitRequestComplete(true);		
		return cloudOBJ.stopInstance(request);
	}

	/**
	 * True only when the instance reports Running. Any other state, a null instance or a lookup
	 * error gives false, the last two after logging.
	 */
	public static boolean isInstanceRunning(ICloudCompute cloudOBJ,
			String vmUUID) {
		boolean isRunning = false;
		try {
			CloudInstanceRequest request = new CloudInstanceRequest();
			request.setInstanceId(vmUUID);
			
			CloudInstance inst = cloudOBJ.getInstance(request);
			if(inst.getState() == CloudInstanceState.Running) {
				isRunning = true;
				logger.info("VM " + vmUUID
						+ " is in running state.");
			}
		} catch(Exception e) {
			logger.error("Failed to get instance state " + e.getMessage(), e);
		}
		
		return isRunning;
	}
	
	/**
	 * Handles every volume currently mapped to the instance: deleteDisk (which force-detaches
	 * first) when needDelete is set, otherwise only a forced detach with an empty instance ID.
	 * Each volume has its own try, so failures are logged and the rest continue; an error in the
	 * initial lookup propagates.
	 */
	public static void DetachAllDisksFromInstance(ICloudCompute cloudOBJ,
			String vmUUID, boolean needDelete) throws Exception{
		CloudInstanceRequest request = new CloudInstanceRequest();
		request.setInstanceId(vmUUID);
		
		CloudInstance inst = cloudOBJ.getInstance(request);
		List<CloudBlockDeviceMapping> devices = inst.getBlockMapping();
		for (CloudBlockDeviceMapping device : devices) {
			try {
				if (needDelete) {
					deleteDisk(cloudOBJ, device.getVolumeId());
				} else {
					detachDisk(cloudOBJ, "", device.getVolumeId(), true);
				}
			} catch (Exception e) {
				logger.error("Failed to detach/delete disk " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Returns the snapshot, or null. Null or empty IDs return null without a provider call, and
	 * lookup errors go to standard error rather than the log.
	 */
	public static CloudSnapshot existSnapshot(ICloudCompute cloudOBJ,
			String snapshotId) {
		if(snapshotId == null || snapshotId.isEmpty()){
			return null;
		}
		CloudSnapshotRequest request = new CloudSnapshotRequest();
		request.setSnapshotId(snapshotId);
		try {
			return cloudOBJ.getSnapshot(request);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * True only when getCloudDisk returns a disk; a null result and any exception both give false.
	 */
	public static boolean existCloudDisk(ICloudCompute cloudOBJ,
			String volumeID) {
		try{
			CloudDisk cloudDisk = cloudOBJ.getCloudDisk(volumeID);
			if(cloudDisk == null){
				return false;
			}
			else{
				return true;
			}
		}
		catch(Exception e){
			return false;
		}
	}
	 
	/**
	 * Creates a volume from the disk's bootable snapshot, sized by the cloud snapshot's volume
	 * size, in the plan's zone with the plan's type and IOPS ratio. The name is
	 * vmName_session_diskNumber, so vm1, session S5 and disk 0 give vm1_S5_0; the description is
	 * copied from the snapshot. Creation errors propagate.
	 */
	public static CloudDisk createDiskWithSnapshot(ICloudCompute cloudOBJ,
			CloudInfo cloudInfo, CloudSnapshotSessionInfo sessionSnapshot,
			CloudDiskSnapshotInfo diskSnapshot, CloudSnapshot cloudSnapshot)
			throws CloudException {
		// create disk in cloud platform using volume info from session disk info
		CloudDisk parameter = new CloudDisk();
		parameter.setAvailabilityZone(cloudInfo.availibilityZone);
		parameter.setSnapshotId(diskSnapshot.getbootableSnapshotId());
		parameter.setVolumeType(cloudInfo.ebsVolumeType);
		parameter.setSize(cloudSnapshot.getVolumeSize());
		parameter.setIopsRatio(cloudInfo.ebsVolumeIOPSRatio);
		
		// Disk number 0 is treated as the boot disk. st1 or sc1, in any case, becomes gp2 for it,
		// and other types pass through. For disk 0 a null plan volume type throws here.
		if (diskSnapshot.getDiskNumber() == 0 &&
			(parameter.getVolumeType().equalsIgnoreCase("st1") ||
			 parameter.getVolumeType().equalsIgnoreCase("sc1"))) {
			String msg = String.format("Change EBS volume type from %s to gp2 because EC2 does not support sc1/st1 to be the boot volume", 
					parameter.getVolumeType());
			logger.info(msg);
			parameter.setVolumeType("gp2");
		}

		String diskName = cloudInfo.vmName;
		diskName += ("_" + sessionSnapshot.getSessionName() 
				+ "_" + diskSnapshot.getDiskNumber());
		parameter.setDiskName(diskName);
		parameter.setDiskDesc(cloudSnapshot.getDescription());
		String msg = String.format("Creating cloud disk, name %s, zone %s, type %s, snapshot %s, size %s GiB", 
				parameter.getDiskName(),
				parameter.getAvailabilityZone(), parameter.getVolumeType(),
				parameter.getSnapshotId(), String.valueOf(parameter.getSize()));
		logger.info(msg);
		CloudDisk newDisk = cloudOBJ.createCloudDisk(parameter);
		logger.info("Cloud disk ID: " + newDisk.getVolumeId());
		return newDisk;
	}

	/**
	 * Unlike existSnapshot, passes any ID straight to the provider and lets errors propagate.
	 */
	public static CloudSnapshot getSnapshot(ICloudCompute cloudOBJ,
			String snapshotId) throws Exception{
		CloudSnapshotRequest request = new CloudSnapshotRequest();
		request.setSnapshotId(snapshotId);
		
		return cloudOBJ.getSnapshot(request);
	}
	
	/**
	 * Creates the volume for one source disk, from the snapshot in dssInfo when it is given,
	 * otherwise empty. The name and description carry session and backup details only when
	 * backupInfo is present, and the snapshot line only when dssInfo is present as well. Creation
	 * errors propagate.
	 */
	public static CloudDisk addDisk(ICloudCompute cloudOBJ,
			ReplicationJobScript jobScript,
			CloudInfo cloudInfo, 
			Disk d, 
			CloudDiskSnapshotInfo dssInfo,
			SessionInfo session,
			BackupInfo backupInfo) throws CloudException {
		// create disk in cloud platform using volume info from session disk info
		CloudDisk parameter = new CloudDisk();
		parameter.setAvailabilityZone(cloudInfo.availibilityZone);
		// in GiB.
		long oneGB = 1024*1024*1024;
		long GBsize = (d.getSize()+oneGB-1)/oneGB;
		parameter.setSize(Integer.parseInt(String.valueOf(GBsize)));
		
		if(dssInfo != null){
			parameter.setSnapshotId(dssInfo.getSnapshotId());
		}
		
		parameter.setVolumeType(cloudInfo.ebsVolumeType);
		parameter.setIopsRatio(cloudInfo.ebsVolumeIOPSRatio);
		
		// Unlike createDiskWithSnapshot, the boot rule here keys on the disk's boot or system
		// flag, not on disk number 0.
		if ((d.isBootVolume() || d.isSystemVolume()) &&
			(parameter.getVolumeType().equalsIgnoreCase("st1") ||
			 parameter.getVolumeType().equalsIgnoreCase("sc1"))) {
			String msg = String.format("Change EBS volume type from %s to gp2 because EC2 does not support sc1/st1 to be the boot volume", 
					parameter.getVolumeType());
			logger.info(msg);
			parameter.setVolumeType("gp2");
		}

		// With backupInfo the name becomes vmName_session_diskSIG.D2D, so vm1, S5 and signature
		// 12345 give vm1_S5_disk12345.D2D. Without it the name is vmName alone, and session is
		// never read.
		String diskName = cloudInfo.vmName;
		if (backupInfo!=null) {
			diskName += ("_" + session.getSessionName() + "_" + "disk" + d.getSignature() + ".D2D");
		}
		parameter.setDiskName(diskName);

		String diskDesc = "Backup node: " + jobScript.getAgentNodeName() + "(" + jobScript.getAFGuid() + ")";
		if (backupInfo!=null) {
			diskDesc += "\nBackup Time: " + backupInfo.getDate() + " " + backupInfo.getTime();
			diskDesc += "\nBackup Type: " + backupInfo.getBackupType();
			diskDesc += "\nDisk File: disk" + d.getSignature() + ".D2D";
			if (dssInfo != null) {
				diskDesc += ("\nSnapshot: " + dssInfo.getSnapshotId());
			}
		}

		parameter.setDiskDesc(diskDesc);

		String msg = String.format("Creating cloud disk, name %s, zone %s, type %s, snapshot %s, size %s GiB", 
				parameter.getDiskName(),
				parameter.getAvailabilityZone(), parameter.getVolumeType(),
				(dssInfo!=null) ? dssInfo.getSnapshotId() : "NULL",
				String.valueOf(GBsize));
		logger.info(msg);
		CloudDisk newDisk = cloudOBJ.createCloudDisk(parameter);
		logger.info("Cloud disk ID: " + newDisk.getVolumeId());
		return newDisk;
	}
	
	/**
	 * Logs first, then returns without a call for a null or empty ID. The forced detach swallows
	 * any error, so a volume that is not attached still reaches the delete, whose errors
	 * propagate.
	 */
	public static void deleteDisk(ICloudCompute cloudOBJ, String volumeId) throws CloudException {
		logger.info("Delete disk ID " + volumeId);
		if(StringUtil.isEmptyOrNull(volumeId)){
			return;
		}
		try {
			detachDisk(cloudOBJ, "", volumeId, true);
		} catch (Exception e) {}
		cloudOBJ.deleteCloudDisk(volumeId);
	}
	
	public static void attachDisk(ICloudCompute cloudOBJ, String vmId, String volumeId) throws CloudException {
		logger.info(String.format("Attach disk %s to vm %s", volumeId, vmId));
		CloudDiskRequest request = new CloudDiskRequest();
		request.setInstanceId(vmId);
		request.setVolumeId(volumeId);
		cloudOBJ.attachCloudDisk(request);
	}
	
	/**
	 * Attaches the disk's volume to the instance stored as its proxy instance ID.
	 */
	public static void attachDisk(ICloudCompute cloudOBJ, FlashCloudDisk cloudDisk) throws CloudException {
		VCMCloudManager.attachDisk(cloudOBJ, cloudDisk.getProxyInstanceID(), cloudDisk.getCloudDiskID());
	}
	
	/**
	 * The helpers in this class pass an empty vmID with isForce true; a null vmID is logged as the
	 * word null.
	 */
	public static void detachDisk(ICloudCompute cloudOBJ, String vmID, String volumeId, boolean isForce) throws CloudException {
		logger.info(String.format("Detach disk %s from vm %s, isforce %s", volumeId,
				(vmID!=null) ? vmID : "null", Boolean.toString(isForce)));
		CloudDiskRequest request = new CloudDiskRequest();
		request.setInstanceId(vmID);
		request.setVolumeId(volumeId);
		request.setForce(isForce);
		cloudOBJ.detachCloudDisk(request);
	}

	/**
	 * Detaches and deletes every network interface except device index 0, the primary one, working
	 * from the single instance snapshot fetched here. If a deletion still fails after its retries,
	 * the exception is rethrown and the remaining interfaces are not handled.
	 */
	public static void removeNetworkinterfaces(ICloudCompute cloudOBJ, String vmID) throws CloudException {
		CloudInstanceRequest getInstanceRequest = new CloudInstanceRequest();
		getInstanceRequest.setInstanceId(vmID);
		CloudInstance instance = cloudOBJ.getInstance(getInstanceRequest);
		if (instance.getNetworkInterfaces()!=null) {
			CloudNetworkInterface cloudNetworkInterface = null;
			for(int i=0;i<instance.getNetworkInterfaces().size();i++) {
				cloudNetworkInterface = instance.getNetworkInterfaces().get(i);
				if (cloudNetworkInterface.getDeviceIndex()!=0) { //device index 0 can't be detached from the VM
					CloudNetworkRequest detachRequest = new CloudNetworkRequest();
					detachRequest.setAttachmentId(cloudNetworkInterface.getAttachmentId());
					detachRequest.setForce(true);
					cloudOBJ.detachNetworkInterface(detachRequest);		
					logger.info(String.format("Success to detach NetworkInterface %s from VM %s",cloudNetworkInterface.getAttachmentId(), vmID));
					
					CloudNetworkRequest deleteRequest = new CloudNetworkRequest();
					deleteRequest.setNetworkInterfaceId(cloudNetworkInterface.getNetworkId());
					
					// Each failure sleeps 2000 ms. Failures on tries 0 to 3 increment count, and a
					// failure on try 4 rethrows, so there are at most five attempts and about 10
					// seconds of waiting. An interrupt during the sleep is swallowed and the next
					// try starts early.
					int tryTimes = 5;
					int count = 0;
					while(count<tryTimes) {
						logger.info(String.format("Delete NetworkInterface %s from VM %s, try #%d",cloudNetworkInterface.getNetworkId(), vmID, count));
						try {
							cloudOBJ.deleteNetworkInterface(deleteRequest);
							break;
						} catch(CloudException ce) {
							logger.error("Fail to delete network interface, "+ce.getMessage());
							// wait and try again
							try {
								Thread.sleep(2000);
							} catch (InterruptedException e) {
							}
							if(count == tryTimes-1){
								throw ce;
							}
							count++;
						} 		
					} 
				} else {
					logger.info("DeviceIndex 0 of the network adapter can't be detached and deleted");
				}
			}
		}
	} 
	
	/**
	 * Creates an interface in subnetId with the given private IPs and attaches it at deviceIndex.
	 * Groups come from the plan when its group ID is non-empty; otherwise from the instance's
	 * first interface, and if that has none the request carries no groups. ipAddresses must not be
	 * null; an empty list sends no private addresses.
	 */
	public static void addNetworkinterface(ICloudCompute cloudOBJ, String vmID, CloudInfo cloudInfo, int deviceIndex,
			String subnetId, List<IPAddressInfo> ipAddresses) throws CloudException {
		CloudNetworkRequest createRequest = new CloudNetworkRequest();
		List<String> groups = new ArrayList<String>();
		if(cloudInfo.vmSecurityGroupID != null && cloudInfo.vmSecurityGroupID.length() > 0) {
			groups.add(cloudInfo.vmSecurityGroupID);
			createRequest.setGroups(groups);
			logger.info(String.format("The plan setting security group is %s",  cloudInfo.vmSecurityGroupID));
		} else {
			CloudInstanceRequest getInstanceRequest = new CloudInstanceRequest();
			getInstanceRequest.setInstanceId(vmID);
			CloudInstance instance = cloudOBJ.getInstance(getInstanceRequest);
			
			// use the first network adapter's security groups as the default
			if (instance.getNetworkInterfaces()!=null && instance.getNetworkInterfaces().size()>0) {
				if(instance.getNetworkInterfaces().get(0).getGroups()!=null) {
					createRequest.setGroups(instance.getNetworkInterfaces().get(0).getGroups());
					logger.info(String.format("The first NetworkInterface security group is %s", createRequest.getGroups()));
				}
			}
		}
		
		List<String> privateIpAddresses = new ArrayList<String>();
		for(int i=0;i<ipAddresses.size();i++) {
			privateIpAddresses.add(ipAddresses.get(i).getIp());
		}
		createRequest.setPrivateIpAddresses(privateIpAddresses);
		createRequest.setSubnetId(subnetId);
		// The ID returned here is the one attached below; errors from either call propagate as
		// CloudException.
		String newNetworkInterfaceId = cloudOBJ.createNetworkInterface(createRequest);
		logger.info(String.format("Success to create NetworkInterface %s with %s",newNetworkInterfaceId, vmID, subnetId));
		CloudNetworkRequest attachRequest = new CloudNetworkRequest();
		attachRequest.setInstanceId(vmID);
		attachRequest.setNetworkInterfaceId(newNetworkInterfaceId);
		attachRequest.setDeviceIndex(deviceIndex);
		cloudOBJ.attachNetworkInterface(attachRequest);
		logger.info(String.format("Success to attch NetworkInterface %s to VM %s",newNetworkInterfaceId,  vmID));
	}
	
	/**
	 * Starts a snapshot of the converted disk's volume without waiting for it to complete. Naming
	 * follows addDisk, with _Bootable added when isBootable, for example
	 * vm1_S5_disk12345.D2D_Bootable.
	 */
	public static CloudSnapshot createSnapshot(ICloudCompute cloudOBJ,
			ReplicationJobScript jobScript,
			CloudConversionManager.CloudDiskConversion disk,
			CloudInfo cloudInfo, 
			SessionInfo session,
			BackupInfo backupInfo,
			boolean isBootable) throws CloudException {
		CloudSnapshotRequest request = new CloudSnapshotRequest();
		request.setWaitToCompleted(false);
		request.setVolumeId(disk.cloudDisk.getVolumeId());

		String snapshotName = cloudInfo.vmName;
		if (backupInfo!=null) {
			snapshotName += ("_" + session.getSessionName() + "_" + "disk" + disk.disk.getSignature() + ".D2D");
		}
		if (isBootable) {
			snapshotName += "_Bootable";
		}
		request.setName(snapshotName);
		
		String snapshotDesc = "Backup node: " + jobScript.getAgentNodeName() + "(" + jobScript.getAFGuid() + ")";
		if (backupInfo!=null) {
			snapshotDesc += "\nBackup Time: " + backupInfo.getDate() + " " + backupInfo.getTime();
			snapshotDesc += "\nBackup Type: " + backupInfo.getBackupType();
			snapshotDesc += ("\nDisk File: disk" + disk.disk.getSignature() + ".D2D");
		}
		request.setDescription(snapshotDesc);

		// Only a CloudException whose code is SnapshotCreationPerVolumeRateExceeded, in any case,
		// is retried after 5 seconds; a null, empty or other code is rethrown. After five
		// rate-limited failures (tries 0 to 4) the loop ends and the method returns null, so
		// callers handle null as well as exceptions.
		int tryTimes = 5;
		int count = 0;
		while(count<tryTimes) {
			logger.info(String.format("Creating cloud snapshot %s from cloud disk %s, try #%d",
					snapshotName, request.getVolumeId(), count));
			try {
				return cloudOBJ.createCloudDiskSnapshot(request);
			} catch (CloudException ce) {
				logger.error("Failed to create snapshot, " + ce.getMessage());
				if (StringUtil.isEmptyOrNull(ce.getErrorCode())) {// the exception is not retryable
					throw ce;
				} else if (count >= 10 || !ce.getErrorCode().equalsIgnoreCase("SnapshotCreationPerVolumeRateExceeded")) {
					// the exception is not retryable
					throw ce;
				}
				// rate exceeded: wait and try again
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
				}
			}
			count++;
		}
		
		return null;
	}
	
	/**
	 * The ID is logged before the empty check, so an empty ID is still logged but no request is
	 * sent.
	 */
	public static void deleteSnapshot(ICloudCompute cloudOBJ, String ssId) throws CloudException {
		logger.info("Deleting snapshot ID " + ssId);
		if(StringUtil.isEmptyOrNull(ssId)){
			return;
		}
		CloudSnapshotRequest request = new CloudSnapshotRequest();
		request.setSnapshotId(ssId);
		cloudOBJ.deleteCloudDiskSnapshot(request);
	}
	
	/****************************************************************
	 *           private common functions                           *
	 ****************************************************************/
	private static VCMCloudConnection getCloudConnection(FailoverJobScript failoverJobScript) {
		VirtualizationType virtualType = failoverJobScript.getVirtualType();
		VCMCloudConnection conn = new VCMCloudConnection();
		if (virtualType == VirtualizationType.AmazonEC2) {
			AmazonEC2 ec2 = (AmazonEC2) failoverJobScript.getFailoverMechanism().get(0);

			if (ec2.isAmazonGlobal()) {
				conn.provider = CloudProvider.AMAZON;
			} else {
				conn.provider = CloudProvider.AMAZON_CHINA;
			}
			
			conn.credentials = new CloudCredentials();
			conn.credentials.setClientID(ec2.getAccessKey());
			conn.credentials.setClientKey(ec2.getSecretKey());
			conn.credentials.setCloudRegion(ec2.getAwsRegion());
			
			conn.region = ec2.getAwsRegion();

			if (ec2.isEnableProxyServer()) {
				logger.info("Not apply proxy info in failover job script.");
			}
		} else if (virtualType == VirtualizationType.MSAzure) {
			conn.provider = CloudProvider.AZURE;
		} else {
			return null;
		}

		return conn;
	}

	/**
	 * Same mapping, read from the first replication destination. Here an enabled proxy is copied
	 * into a CloudProxy with host, port, user name and password.
	 */
	private static VCMCloudConnection getCloudConnection(ReplicationJobScript replicationJobScript) {
		VirtualizationType virtualType = replicationJobScript.getVirtualType();
		VCMCloudConnection conn = new VCMCloudConnection();
		if (virtualType == VirtualizationType.AmazonEC2) {
			AmazonEC2Storage ec2Storage = (AmazonEC2Storage) replicationJobScript.getReplicationDestination().get(0);

			if (ec2Storage.isAmazonGlobal()) {
				conn.provider = CloudProvider.AMAZON;
			} else {
				conn.provider = CloudProvider.AMAZON_CHINA;
			}

			conn.credentials = new CloudCredentials();
			conn.credentials.setClientID(ec2Storage.getAccessKey());
			conn.credentials.setClientKey(ec2Storage.getSecretKey());
			conn.credentials.setCloudRegion(ec2Storage.getAwsRegion());

			conn.region = ec2Storage.getAwsRegion();
			if (ec2Storage.isEnableProxyServer()) {
				conn.proxy = new CloudProxy();
				conn.proxy.setProxyHost(ec2Storage.getProxyServerName());
				conn.proxy.setProxyPort(ec2Storage.getProxyServerPort());
				conn.proxy.setProxyUsername(ec2Storage.getProxyUserName());
				conn.proxy.setProxyPassword(ec2Storage.getProxyPassword());
			}
		} else if (virtualType == VirtualizationType.MSAzure) {
			conn.provider = CloudProvider.AZURE;
		} else {
			return null;
		}

		return conn;
	}
	
	/**
	 * Extracts every entry under destFolder, adding a trailing backslash when it is missing. Each
	 * path goes through resolveZipEntry, parent folders are created, and file data is copied
	 * through 64 KiB buffers. Any IOException, including a rejected entry, prints a stack trace
	 * and returns false; files already written are kept.
	 */
	public static boolean unZipFile(String zipFileName, String destFolder) {
		 
		try {
			if (!destFolder.endsWith("\\")) {
				destFolder += "\\";
			}
			BufferedInputStream bufferIs;
			ZipFile zipFile;
			zipFile = new ZipFile(zipFileName);
			Enumeration<? extends ZipEntry> emu = zipFile.entries();
			while (emu.hasMoreElements()) {
				ZipEntry entry = emu.nextElement();
				if (entry.isDirectory()) {
					resolveZipEntry(destFolder, entry.getName()).mkdirs();
				} else {
					File file = resolveZipEntry(destFolder, entry.getName());
					bufferIs = new BufferedInputStream(zipFile.getInputStream(entry));
					File parent = file.getParentFile();
					if (parent != null && (!parent.exists())) {
						parent.mkdirs();
					}
					int buffer_size = 1024 * 64;
					FileOutputStream fos = new FileOutputStream(file);
					BufferedOutputStream bos = new BufferedOutputStream(fos, buffer_size);
					int count = 0;
					byte[] data = new byte[buffer_size];

					while ((count = bufferIs.read(data, 0, buffer_size)) != -1) {
						bos.write(data, 0, count);
					}

					bos.flush();
					bos.close();
					bufferIs.close();
				}
			}
			zipFile.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return false;

	}

	/**
	 * Canonicalizes the folder and folder-plus-entry, which resolves .. segments, then accepts the
	 * target only if it equals the folder or starts with the folder path plus a separator. Folder
	 * C:\d\ with entry ..\x.dll resolves to C:\x.dll and throws, while sub\a.dll gives
	 * C:\d\sub\a.dll. The separator keeps C:\dx from passing as inside C:\d.
	 */
	private static File resolveZipEntry(String destFolder, String entryName) throws IOException {
		File base = new File(destFolder).getCanonicalFile();
		File target = new File(destFolder + entryName).getCanonicalFile();
		String basePath = base.getPath();
		if (!basePath.endsWith(File.separator) && !basePath.endsWith("\\")) {
			basePath += File.separator;
		}
		if (!target.equals(base) && !target.getPath().startsWith(basePath)) {
			throw new IOException("Zip entry is outside of the target folder: " + entryName);
		}
		return target;
	}

	/**
	 * Returns true when the file is not recorded in the manager yet, or when the remote MD5 is
	 * known and differs from the recorded one, which is null when the local file is gone. An empty
	 * remote MD5, meaning the header fetch failed or had no ETag, keeps an already recorded file
	 * and skips the download.
	 */
	private static boolean needDownload(CloudDriverFilesManager manager, CloudDriverFileInfo fileInfo) {
		boolean result = true;
		// Names match exactly, and only the first matching record decides. A recorded abc with
		// remote ABC gives false because the MD5 compare ignores case, while remote def gives
		// true.
		for (CloudDriverFileInfo info : manager.getDriverFiles().getDriverFiles()) {
			if (info.getFileName().compareTo(fileInfo.getFileName()) == 0) {
				if (!fileInfo.getMd5().isEmpty() && !fileInfo.getMd5().equalsIgnoreCase(info.getMd5())) {
					return true;
				}
				return false;
			}
		}
		return result;
	}

	/**
	 * Opens the connection only to read headers. ETag with double quotes removed becomes the MD5,
	 * and Last-Modified is copied as text. Any error is logged at info level and leaves the name
	 * set with an empty MD5, which needDownload and downLoadFile treat as unknown. The ETag serves
	 * as a checksum only when the server's ETag is the content MD5 in hex.
	 */
	private static CloudDriverFileInfo getRemoteDriverFileInfo(String fileName, String fileUrl) {
		URL url = null;
		CloudDriverFileInfo fileInfo = new CloudDriverFileInfo();
		try {
			fileInfo.setFileName(fileName);
			fileInfo.setMd5("");
			url = new URL(fileUrl);
			URLConnection con = url.openConnection();
			Map<String, List<String>> headers = con.getHeaderFields();
			// get remote file md5
			List<String> md5_values = headers.get("ETag");
			if (md5_values != null && md5_values.size() > 0) {
				String md5 = md5_values.get(0);
				fileInfo.setMd5(md5.replace("\"", ""));
			}
			// get remote file last modified
			List<String> lastModified = headers.get("Last-Modified");
			if (lastModified != null && lastModified.size() > 0) {
				fileInfo.setLastModified(lastModified.get(0));
			}

		} catch (Exception e) {
			String errorMsg = String.format("Failed to get remote file [%s], the error is [%s]", fileName,
					e.getLocalizedMessage());
			logger.info(errorMsg);
		}
		return fileInfo;
	}

	/**
	 * Brings the three driver archives in driverPath up to date and extracts them into Ec2Install,
	 * AWSPVDriverSetup and XenPV. The record is updated and saved only after every download and
	 * unzip succeeds, so a false return leaves it unchanged and the same archives are flagged
	 * again next call. An archive not downloaded this time is unzipped from the copy already on
	 * disk.
	 */
	public static boolean downloadUnzipEC2Drivers(String driverPath) {

		String cloudPath = driverPath;
		if (!cloudPath.endsWith("\\")) {
			cloudPath += "\\";
		}

		boolean needUpdateConfig;
		boolean needUpdatepv12;
		boolean needUpdatepv08;

		boolean needUpdateManager = false;

		CloudDriverFilesManager manager = new CloudDriverFilesManager();
		String cloud_driver_files_path = cloudPath + cloud_driver_files;
		File driverFiles = new File(cloud_driver_files_path);
		if (driverFiles.exists()) {
			manager.init(cloud_driver_files_path);
		}

		String ec2_config_file = cloudPath + ec2_local_config;
		String ec2_pv_12 = cloudPath + ec2_local_pv_12;
		String ec2_pv_08 = cloudPath + ec2_local_pv_08;

		CloudDriverFileInfo configFileInfo = getRemoteDriverFileInfo(ec2_local_config, ec2_config_url);
		CloudDriverFileInfo pv12FileInfo = getRemoteDriverFileInfo(ec2_local_pv_12, ec2_pv_url_12);
		CloudDriverFileInfo pv08FileInfo = getRemoteDriverFileInfo(ec2_local_pv_08, ec2_pv_url_08);

		needUpdateConfig = needDownload(manager, configFileInfo);
		needUpdatepv12 = needDownload(manager, pv12FileInfo);
		needUpdatepv08 = needDownload(manager, pv08FileInfo);

		// Downloads run in the order config, pv12, pv08, with five attempts each; the first
		// failure returns false before any later download or any unzip.
		int retry_times = 5;
		if (needUpdateConfig) {
			if(!downLoadFile(ec2_config_url, ec2_config_file, configFileInfo.getMd5(), retry_times)) {
				return false;
			}
		}
		if (needUpdatepv12) {
			if(!downLoadFile(ec2_pv_url_12, ec2_pv_12, pv12FileInfo.getMd5(), retry_times)) {
				return false;
			}
		}
		if (needUpdatepv08) {
			if(!downLoadFile(ec2_pv_url_08, ec2_pv_08, pv08FileInfo.getMd5(), retry_times)) {
				return false;
			}
		}

		// All three archives are extracted on every call, whether or not they were just
		// downloaded, so each must exist locally.
		if(!unZipFile(ec2_config_file, cloudPath + "Ec2Install\\")) {
			return false;
		}
		if(!unZipFile(ec2_pv_12, cloudPath + "AWSPVDriverSetup\\")) {
			return false;
		}
		if(!unZipFile(ec2_pv_08, cloudPath + "XenPV\\")){
			return false;
		}

		if (needUpdateConfig) {
			manager.updateFileInfo(configFileInfo);
			needUpdateManager = true;
		}
		if (needUpdatepv12) {
			manager.updateFileInfo(pv12FileInfo);
			needUpdateManager = true;
		}
		if (needUpdatepv08) {
			manager.updateFileInfo(pv08FileInfo);
			needUpdateManager = true;
		}

		if (needUpdateManager) {
			manager.save(cloud_driver_files_path);
		}

		return true;
	}

	/**
	 * Downloads with up to retry attempts, minimum 1. Only a connection reset (SocketException) or
	 * an MD5 mismatch leads to another attempt; any other failure stops at once. A mismatched file
	 * is deleted before retrying. Returns true only when the final attempt returned RES_OK and, when
	 * an MD5 is known (not null or empty), the file matched it.
	 */
	public static boolean downLoadFile(String file_url, String localFileName, String md5, int retry) {
		int result = 0;
		if (retry < 1) {
			retry = 1;
		}
		// With retry 5: resets on attempts 1 and 2 followed by a matching download on attempt 3
		// break with RES_OK and return true. Five resets in a row leave RES_CONNECTION_RESET and
		// return false.
		while(retry > 0) {
			retry--;
			result = downLoadaFile(file_url, localFileName);
			if (result ==  RES_CONNECTION_RESET) {
				continue;
			}
			if (result == RES_OK) {
				// An empty md5 means the remote MD5 is unknown, as for needDownload, so the file
				// is kept unchecked. The compare calls a method on the result of calcFileMD5,
				// which returns null when hashing fails.
				if (md5 != null && !md5.isEmpty()) {
					String fileMd5 = calcFileMD5(localFileName);
					if (fileMd5.compareToIgnoreCase(md5) == 0) {
						break;
					}
					File file = new File(localFileName);
					file.delete();
					result = RES_FAILED;
				} else {
					break;
				}
			} else {
				break;
			}
		}

		// result holds only the outcome of the last attempt.
		if (result == RES_OK){
			return true;
		}
		
		return false;
	}

	/**
	 * Streams the URL into localFileName through a 4 KiB buffer, replacing any existing file. A
	 * SocketException, which includes a refused connection, gives RES_CONNECTION_RESET; any other
	 * IOException, including a connect or read timeout, gives RES_FAILED, and a partial file may
	 * remain. Errors while closing are printed and do not change the result.
	 */
	private static int downLoadaFile(String file_url, String localFileName) {
		URL url = null;
		InputStream is = null;
		OutputStream file = null;
		try {
			url = new URL(file_url);
			URLConnection con = url.openConnection();
			// 5 * 60 * 1000 is 300000 ms, five minutes, used for both the connect and the read
			// timeout.
			int timeout = 5 * 60 * 1000;
			con.setConnectTimeout(timeout);
			con.setReadTimeout(timeout);

			is = con.getInputStream();
			file = new FileOutputStream(localFileName);
			byte buffer[] = new byte[1024 * 4];
			int read_bytes = 0;
			while ((read_bytes = is.read(buffer)) != -1) {
				file.write(buffer, 0, read_bytes);
			}
			file.flush();
		} catch (IOException e) {
			e.printStackTrace();
			if (e instanceof SocketException){
				return RES_CONNECTION_RESET; 
			}
			return RES_FAILED;
		} finally {
			try {
				if (file != null) {
					file.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return RES_OK;
	}

	/**
	 * Reads the whole file through a DigestInputStream, which feeds every byte read into the MD5,
	 * then writes the 16 digest bytes as 32 lowercase hex digits. Returns null after printing the
	 * stack trace when MD5 is unavailable or the file cannot be read.
	 */
	public static String calcFileMD5(String fileName) {
		int bufferSize = 1024 * 64;
		MessageDigest messageDigest = null;
		byte[] buffer;
		FileInputStream fileInputStream = null;
		DigestInputStream digestInputStream = null;
		try {
			messageDigest = MessageDigest.getInstance("MD5");
			fileInputStream = new FileInputStream(fileName);
			digestInputStream = new DigestInputStream(fileInputStream, messageDigest);

			// The empty loop that follows only drives the reads. With a non-empty buffer, read
			// returns at least one byte or -1, so the loop stops only at end of file.
			buffer = new byte[bufferSize];
			while (digestInputStream.read(buffer) > 0);

			messageDigest = digestInputStream.getMessageDigest();
			byte[] resultBytes = messageDigest.digest();

			StringBuilder stringBuilder = new StringBuilder();
			for (int i = 0; i < resultBytes.length; i++) {
				// 0xFF & turns the signed byte into 0 to 255 so each byte prints as at most two
				// digits: -1 gives ff, not ffffffff, and 10 gives a, which the padding below turns
				// into 0a.
				String hexVal = Integer.toHexString(0xFF & resultBytes[i]);
				if (hexVal.length() < 2) {
					stringBuilder.append(0);
				}
				stringBuilder.append(hexVal);
			}
			return stringBuilder.toString();
		} catch (NoSuchAlgorithmException | IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (digestInputStream != null) {
					digestInputStream.close();
				}
				if (fileInputStream != null) {
					fileInputStream.close();
				}
			} catch (Exception e) {

			}
		}
		return null;
	}
}
