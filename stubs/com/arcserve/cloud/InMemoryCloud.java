/*
 * Every Client reads and writes the same static maps under the class lock, so all accounts see the
 * same instances, volumes and objects until reset. EC2 and S3 keep each account's resources apart;
 * here the account only decides whether connect succeeds. Ids share one counter that starts at
 * 0x1000, so the first newId("i") gives i-1001.
 */
package com.arcserve.cloud;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.bind.JAXB;

import com.arcserve.cloud.exception.CloudComputeException;
import com.arcserve.cloud.exception.CloudException;
import com.arcserve.cloud.model.CloudCredentials;
import com.arcserve.cloud.model.CloudProxy;
import com.arcserve.cloud.model.compute.CloudBlockDeviceMapping;
import com.arcserve.cloud.model.compute.CloudDisk;
import com.arcserve.cloud.model.compute.CloudInstance;
import com.arcserve.cloud.model.compute.CloudInstanceState;
import com.arcserve.cloud.model.compute.CloudNetworkInterface;
import com.arcserve.cloud.model.compute.CloudSecurityGroup;
import com.arcserve.cloud.model.compute.CloudSnapshot;
import com.arcserve.cloud.model.compute.CloudSubnet;
import com.arcserve.cloud.request.CloudDiskRequest;
import com.arcserve.cloud.request.CloudInstanceRequest;
import com.arcserve.cloud.request.CloudNetworkRequest;
import com.arcserve.cloud.request.CloudObjectRequest;
import com.arcserve.cloud.request.CloudSecurityGroupRequest;
import com.arcserve.cloud.request.CloudSnapshotRequest;
import com.arcserve.cloud.request.CloudSubnetRequest;

/**
 * Stand-in for the cloud (Amazon EC2 and S3; Azure is reached the same way): one in-memory
 * cloud with accounts, instances and their states, volumes with their data, snapshots, network
 * interfaces, subnets, security groups, zones, and buckets with objects. A test or the starting
 * program fills it (addAccount, addSubnet, addSecurityGroup, addInstance); clients connect with
 * an account's key, and a wrong key fails with "AuthFailure". Snapshots complete at once.
 */
public class InMemoryCloud {
	private static final AtomicLong ids = new AtomicLong(0x1000);
	private static final Map<String, String> accounts = new TreeMap<String, String>();
	private static final Map<String, CloudInstance> instances = new TreeMap<String, CloudInstance>();
	private static final Map<String, CloudDisk> volumes = new TreeMap<String, CloudDisk>();
	private static final Map<String, byte[]> volumeData = new TreeMap<String, byte[]>();
	private static final Map<String, CloudSnapshot> snapshots = new TreeMap<String, CloudSnapshot>();
	private static final Map<String, byte[]> snapshotData = new TreeMap<String, byte[]>();
	private static final Map<String, CloudNetworkInterface> nics = new TreeMap<String, CloudNetworkInterface>();
	private static final Map<String, CloudSubnet> subnets = new TreeMap<String, CloudSubnet>();
	private static final Map<String, CloudSecurityGroup> groups = new TreeMap<String, CloudSecurityGroup>();
	private static final Map<String, String> images = new TreeMap<String, String>();
	private static final Map<String, byte[]> objects = new TreeMap<String, byte[]>();

	/** Empties the cloud. */
	public static synchronized void reset() {
		for (Map<?, ?> map : Arrays.asList(accounts, instances, volumes, volumeData, snapshots, snapshotData, nics,
				subnets, groups, images, objects)) {
			map.clear();
		}
	}

	public static synchronized void addAccount(String clientID, String clientKey) {
		accounts.put(clientID, clientKey);
	}

	public static synchronized void addSubnet(String subnetId, String zone, String vpcId) {
		CloudSubnet subnet = new CloudSubnet();
		subnet.setSubnetId(subnetId);
		subnet.setAvailabilityZone(zone);
		subnet.setNetworkId(vpcId);
		subnets.put(subnetId, subnet);
	}

	public static synchronized void addSecurityGroup(String groupId, String vpcId) {
		CloudSecurityGroup group = new CloudSecurityGroup();
		group.setGroupId(groupId);
		group.setNetworkId(vpcId);
		groups.put(groupId, group);
	}

	/**
	 * Adds a running instance (such as the proxy instance) in the subnet's zone; returns its id.
	 */
	public static synchronized String addInstance(String name, String subnetId) throws CloudException {
		CloudInstance instance = new CloudInstance();
		instance.setInstanceName(name);
		instance.setInstanceType("t2.large");
		instance.setAvailabilityZone(subnet(subnetId).getAvailabilityZone());
		instance.setNetworkInterfaces(Arrays.asList(nic(subnetId, new ArrayList<String>(), new ArrayList<String>())));
		return create(instance, true).getInstanceId();
	}

	/** A copy of the instance, or null. */
	public static synchronized CloudInstance instance(String instanceId) {
		CloudInstance instance = instances.get(instanceId);
		return instance == null ? null : copy(instance);
	}

	public static synchronized void setInstanceState(String instanceId, CloudInstanceState state) {
		instances.get(instanceId).setState(state);
	}

	/** The volumes that exist, by id. */
	public static synchronized Map<String, CloudDisk> volumes() {
		Map<String, CloudDisk> copy = new TreeMap<String, CloudDisk>();
		for (CloudDisk disk : volumes.values()) {
			copy.put(disk.getVolumeId(), JAXBCopy.of(disk, CloudDisk.class));
		}
		return copy;
	}

	public static synchronized byte[] volumeData(String volumeId) {
		return volumeData.get(volumeId);
	}

	public static synchronized Map<String, CloudSnapshot> snapshots() {
		return new TreeMap<String, CloudSnapshot>(snapshots);
	}

	public static synchronized byte[] snapshotData(String snapshotId) {
		return snapshotData.get(snapshotId);
	}

	/** The keys of the objects of all buckets, as bucket/prefix/name. */
	public static synchronized List<String> objectKeys() {
		return new ArrayList<String>(objects.keySet());
	}

	/**
	 * What the disk driver of an instance does: writes the data to the volume attached to the
	 * instance under the device name.
	 */
	public static synchronized void writeDevice(String instanceId, String deviceName, byte[] data) throws CloudException {
		for (CloudBlockDeviceMapping device : instance0(instanceId).getBlockMapping()) {
			if (device.getDeviceName().equals(deviceName)) {
				volumeData.put(device.getVolumeId(), data.clone());
				return;
			}
		}
		throw new CloudComputeException("InvalidDevice.NotFound", "No device " + deviceName + " on " + instanceId);
	}

	/**
	 * The image of a platform and architecture in a region; an image is registered the first
	 * time it is asked for.
	 */
	public static synchronized String imageOf(String platform, String architecture, String region) {
		String key = platform + "/" + architecture + "/" + region;
		if (!images.containsKey(key)) {
			images.put(key, newId("ami"));
		}
		return images.get(key);
	}

	private static String newId(String prefix) {
		return prefix + "-" + Long.toHexString(ids.incrementAndGet());
	}

	private static CloudInstance instance0(String instanceId) throws CloudException {
		CloudInstance instance = instanceId == null ? null : instances.get(instanceId);
		if (instance == null) {
			throw new CloudComputeException("InvalidInstanceID.NotFound", "The instance " + instanceId + " does not exist");
		}
		return instance;
	}

	private static CloudDisk volume(String volumeId) throws CloudException {
		CloudDisk disk = volumeId == null ? null : volumes.get(volumeId);
		if (disk == null) {
			throw new CloudComputeException("InvalidVolume.NotFound", "The volume " + volumeId + " does not exist");
		}
		return disk;
	}

	private static CloudSnapshot snapshot(String snapshotId) throws CloudException {
		CloudSnapshot snapshot = snapshotId == null ? null : snapshots.get(snapshotId);
		if (snapshot == null) {
			throw new CloudComputeException("InvalidSnapshot.NotFound", "The snapshot " + snapshotId + " does not exist");
		}
		return snapshot;
	}

	private static CloudSubnet subnet(String subnetId) throws CloudException {
		CloudSubnet subnet = subnetId == null ? null : subnets.get(subnetId);
		if (subnet == null) {
			throw new CloudComputeException("InvalidSubnetID.NotFound", "The subnet " + subnetId + " does not exist");
		}
		return subnet;
	}

	private static CloudNetworkInterface nic(String subnetId, List<String> groupIds, List<String> ips) throws CloudException {
		subnet(subnetId);
		CloudNetworkInterface nic = new CloudNetworkInterface();
		nic.setNetworkId(newId("eni"));
		nic.setSubnetId(subnetId);
		nic.setGroups(new ArrayList<String>(groupIds));
		nic.setPrivateIpAddresses(new ArrayList<String>(ips));
		nics.put(nic.getNetworkId(), nic);
		return nic;
	}

	private static void attachNic(CloudInstance instance, CloudNetworkInterface nic, int deviceIndex) {
		nic.setInstanceId(instance.getInstanceId());
		nic.setDeviceIndex(deviceIndex);
		nic.setAttachmentId(newId("eni-attach"));
		instance.getNetworkInterfaces().add(nic);
	}

	private static CloudInstance create(CloudInstance request, boolean start) throws CloudException {
		CloudInstance instance = copy(request);
		instance.setInstanceId(newId("i"));
		// The instance enters Running or Stopped at once, while EC2 reports pending first.
		instance.setState(start ? CloudInstanceState.Running : CloudInstanceState.Stopped);
		instance.setNetworkInterfaces(new ArrayList<CloudNetworkInterface>());
		instance.setBlockMapping(new ArrayList<CloudBlockDeviceMapping>());
		instances.put(instance.getInstanceId(), instance);
		int index = 0;
		for (CloudNetworkInterface wanted : request.getNetworkInterfaces()) {
			CloudNetworkInterface nic = wanted.getNetworkId() != null && nics.containsKey(wanted.getNetworkId()) ? nics.get(wanted.getNetworkId())
					: nic(wanted.getSubnetId(), wanted.getGroups(), wanted.getPrivateIpAddresses());
			attachNic(instance, nic, index++);
		}
		// the image's root volume
		CloudDisk root = new CloudDisk();
		root.setAvailabilityZone(instance.getAvailabilityZone());
		// Every root volume here has size 30 and no data, whatever the image. EC2 sizes and fills
		// the root volume from the image's snapshot.
		root.setSize(30);
		root.setVolumeType("gp2");
		attach(instance, createVolume(root, new byte[0]));
		return instance;
	}

	private static CloudDisk createVolume(CloudDisk request, byte[] data) {
		CloudDisk disk = JAXBCopy.of(request, CloudDisk.class);
		disk.setVolumeId(newId("vol"));
		disk.setInstanceId(null);
		volumes.put(disk.getVolumeId(), disk);
		volumeData.put(disk.getVolumeId(), data);
		return disk;
	}

	private static void attach(CloudInstance instance, CloudDisk disk) {
		CloudBlockDeviceMapping device = new CloudBlockDeviceMapping();
		// The device name is picked here, not by the caller as EC2 AttachVolume requires. The
		// first volume gets /dev/sda1; with one volume already mapped, the next gets 'e' + 1,
		// which is xvdf, and then xvdg.
		device.setDeviceName(instance.getBlockMapping().isEmpty() ? "/dev/sda1"
				: "xvd" + (char) ('e' + instance.getBlockMapping().size()));
		device.setVolumeId(disk.getVolumeId());
		device.setSnapshotId(disk.getSnapshotId());
		instance.getBlockMapping().add(device);
		disk.setInstanceId(instance.getInstanceId());
	}

	private static CloudInstance copy(CloudInstance instance) {
		return JAXBCopy.of(instance, CloudInstance.class);
	}

	/**
	 * A client of the cloud: compute and storage calls, on a connection made with an account.
	 */
	public static class Client implements ICloudCompute, ICloudStorage {
		private boolean connected;

		public void connect(CloudCredentials credentials, CloudProxy proxy) throws CloudException {
			synchronized (InMemoryCloud.class) {
				String key = credentials == null ? null : accounts.get(credentials.getClientID());
				if (key == null || !key.equals(credentials.getClientKey())) {
					throw new CloudException("AuthFailure", "AWS was not able to validate the provided access credentials");
				}
				connected = true;
			}
		}

		/**
		 * The region is ignored, so every region reaches the same resources, unlike EC2 and S3,
		 * where each region holds its own.
		 */
		public void setRegion(String region) {
		}

		public void setStorageRegion(String region) {
		}

		public void disconnect() {
			connected = false;
		}

		private void check() throws CloudException {
			if (!connected) {
				throw new CloudException("NotConnected", "The client is not connected");
			}
		}

		public CloudInstance createCloudInstance(CloudInstance instance, boolean start) throws CloudException {
			synchronized (InMemoryCloud.class) {
				check();
				if (instance.getImageId() == null || !images.containsValue(instance.getImageId())) {
					throw new CloudComputeException("InvalidAMIID.NotFound", "The image " + instance.getImageId() + " does not exist");
				}
				for (String group : instance.getSecurityGroups()) {
					getSecurityGroup0(group);
				}
				return copy(create(instance, start));
			}
		}

		public void terminateInstance(CloudInstanceRequest request) throws CloudException {
			synchronized (InMemoryCloud.class) {
				check();
				CloudInstance instance = instance0(request.getInstanceId());
				for (CloudBlockDeviceMapping device : instance.getBlockMapping()) {
					volume(device.getVolumeId()).setInstanceId(null);
				}
				instance.getBlockMapping().clear();
				instance.setState(CloudInstanceState.Terminated);
			}
		}

		public CloudInstance getInstance(CloudInstanceRequest request) throws CloudException {
			synchronized (InMemoryCloud.class) {
				check();
				return copy(instance0(request.getInstanceId()));
			}
		}

		public void assignInstanceType(String instanceId, String instanceType) throws CloudException {
			synchronized (InMemoryCloud.class) {
				check();
				instance0(instanceId).setInstanceType(instanceType);
			}
		}

		public void assignSecurityGroup(String instanceId, List<String> groupIds) throws CloudException {
			synchronized (InMemoryCloud.class) {
				check();
				for (String group : groupIds) {
					getSecurityGroup0(group);
				}
				instance0(instanceId).setSecurityGroups(new ArrayList<String>(groupIds));
			}
		}

		public void UpdateInstanceName(String instanceId, String name) throws CloudException {
			synchronized (InMemoryCloud.class) {
				check();
				instance0(instanceId).setInstanceName(name);
			}
		}

		public boolean startInstance(CloudInstanceRequest request) throws CloudException {
			synchronized (InMemoryCloud.class) {
				check();
				CloudInstance instance = instance0(request.getInstanceId());
				if (instance.getState() != CloudInstanceState.Stopped) {
					throw new CloudComputeException("IncorrectInstanceState", "The instance " + instance.getInstanceId()
							+ " is " + instance.getState());
				}
				if (instance.getBlockMapping().isEmpty()) {
					throw new CloudComputeException("InvalidBlockDeviceMapping", "The instance "
							+ instance.getInstanceId() + " has no root device");
				}
				// The public address comes from the request. On EC2 the caller does not choose it;
				// the service assigns it on start.
				instance.setPublicIp(request.getIp());
				instance.setState(CloudInstanceState.Running);
				return true;
			}
		}

		public boolean stopInstance(CloudInstanceRequest request) throws CloudException {
			synchronized (InMemoryCloud.class) {
				check();
				CloudInstance instance = instance0(request.getInstanceId());
				if (instance.getState() == CloudInstanceState.Terminated) {
					throw new CloudComputeException("IncorrectInstanceState", "The instance " + instance.getInstanceId()
							+ " is terminated");
				}
				// The instance stops at once, with none of the stopping state that EC2 reports.
				instance.setState(CloudInstanceState.Stopped);
				return true;
			}
		}

		public CloudDisk getCloudDisk(String volumeId) throws CloudException {
			synchronized (InMemoryCloud.class) {
				check();
				return JAXBCopy.of(volume(volumeId), CloudDisk.class);
			}
		}

		public CloudDisk createCloudDisk(CloudDisk disk) throws CloudException {
			synchronized (InMemoryCloud.class) {
				check();
				if (disk.getAvailabilityZone() == null) {
					throw new CloudComputeException("MissingParameter", "No availability zone");
				}
				byte[] data = new byte[0];
				CloudDisk request = JAXBCopy.of(disk, CloudDisk.class);
				if (disk.getSnapshotId() != null) {
					CloudSnapshot snapshot = snapshot(disk.getSnapshotId());
					data = snapshotData.get(snapshot.getId());
					// A size below the snapshot's is raised to it: 10 with a 30 snapshot becomes
					// 30. EC2 rejects such a request instead.
					if (request.getSize() == null || request.getSize() < snapshot.getVolumeSize()) {
						request.setSize(snapshot.getVolumeSize());
					}
				} else if (request.getSize() == null || request.getSize() < 1) {
					throw new CloudComputeException("InvalidParameterValue", "No volume size");
				}
				return JAXBCopy.of(createVolume(request, data.clone()), CloudDisk.class);
			}
		}

		public void deleteCloudDisk(String volumeId) throws CloudException {
			synchronized (InMemoryCloud.class) {
				check();
				if (volume(volumeId).getInstanceId() != null) {
					throw new CloudComputeException("VolumeInUse", "The volume " + volumeId + " is attached");
				}
				volumes.remove(volumeId);
				volumeData.remove(volumeId);
			}
		}

		public void attachCloudDisk(CloudDiskRequest request) throws CloudException {
			synchronized (InMemoryCloud.class) {
				check();
				CloudInstance instance = instance0(request.getInstanceId());
				CloudDisk disk = volume(request.getVolumeId());
				if (disk.getInstanceId() != null) {
					throw new CloudComputeException("VolumeInUse", "The volume " + disk.getVolumeId() + " is attached to "
							+ disk.getInstanceId());
				}
				if (!disk.getAvailabilityZone().equalsIgnoreCase(instance.getAvailabilityZone())) {
					throw new CloudComputeException("InvalidVolume.ZoneMismatch", "The volume " + disk.getVolumeId()
							+ " is not in the zone of " + instance.getInstanceId());
				}
				attach(instance, disk);
			}
		}

		/**
		 * With no instance id and force, detaches the volume from the instance it is attached to.
		 */
		public void detachCloudDisk(CloudDiskRequest request) throws CloudException {
			synchronized (InMemoryCloud.class) {
				check();
				CloudDisk disk = volume(request.getVolumeId());
				String instanceId = request.getInstanceId();
				if (disk.getInstanceId() == null || (instanceId != null && !instanceId.isEmpty()
						&& !instanceId.equals(disk.getInstanceId()))) {
					throw new CloudComputeException("IncorrectState", "The volume " + disk.getVolumeId()
							+ " is not attached to " + instanceId);
				}
				CloudInstance instance = instances.get(disk.getInstanceId());
				instance.getBlockMapping().removeIf(device -> device.getVolumeId().equals(disk.getVolumeId()));
				disk.setInstanceId(null);
			}
		}

		public CloudSnapshot getSnapshot(CloudSnapshotRequest request) throws CloudException {
			synchronized (InMemoryCloud.class) {
				check();
				return JAXBCopy.of(snapshot(request.getSnapshotId()), CloudSnapshot.class);
			}
		}

		public CloudSnapshot createCloudDiskSnapshot(CloudSnapshotRequest request) throws CloudException {
			synchronized (InMemoryCloud.class) {
				check();
				CloudDisk disk = volume(request.getVolumeId());
				CloudSnapshot snapshot = new CloudSnapshot();
				snapshot.setId(newId("snap"));
				snapshot.setVolumeId(disk.getVolumeId());
				snapshot.setVolumeSize(disk.getSize());
				snapshot.setName(request.getName());
				snapshot.setDescription(request.getDescription());
				snapshot.setState("completed");
				snapshot.setProgress("100%");
				snapshots.put(snapshot.getId(), snapshot);
				snapshotData.put(snapshot.getId(), volumeData.get(disk.getVolumeId()).clone());
				return JAXBCopy.of(snapshot, CloudSnapshot.class);
			}
		}

		public void deleteCloudDiskSnapshot(CloudSnapshotRequest request) throws CloudException {
			synchronized (InMemoryCloud.class) {
				check();
				snapshots.remove(snapshot(request.getSnapshotId()).getId());
				snapshotData.remove(request.getSnapshotId());
			}
		}

		public String createNetworkInterface(CloudNetworkRequest request) throws CloudException {
			synchronized (InMemoryCloud.class) {
				check();
				for (String group : request.getGroups()) {
					getSecurityGroup0(group);
				}
				return nic(request.getSubnetId(), request.getGroups(), request.getPrivateIpAddresses()).getNetworkId();
			}
		}

		public void attachNetworkInterface(CloudNetworkRequest request) throws CloudException {
			synchronized (InMemoryCloud.class) {
				check();
				CloudInstance instance = instance0(request.getInstanceId());
				CloudNetworkInterface nic = nics.get(request.getNetworkInterfaceId());
				if (nic == null || nic.getInstanceId() != null) {
					throw new CloudComputeException("InvalidNetworkInterfaceID", "The interface "
							+ request.getNetworkInterfaceId() + " does not exist or is attached");
				}
				for (CloudNetworkInterface other : instance.getNetworkInterfaces()) {
					if (other.getDeviceIndex() == request.getDeviceIndex()) {
						throw new CloudComputeException("InvalidParameterValue", "The device index "
								+ request.getDeviceIndex() + " is in use");
					}
				}
				attachNic(instance, nic, request.getDeviceIndex());
			}
		}

		public void detachNetworkInterface(CloudNetworkRequest request) throws CloudException {
			synchronized (InMemoryCloud.class) {
				check();
				for (CloudNetworkInterface nic : nics.values()) {
					if (request.getAttachmentId() != null && request.getAttachmentId().equals(nic.getAttachmentId())) {
						instances.get(nic.getInstanceId()).getNetworkInterfaces()
								.removeIf(attached -> attached.getNetworkId().equals(nic.getNetworkId()));
						nic.setInstanceId(null);
						nic.setAttachmentId(null);
						return;
					}
				}
				throw new CloudComputeException("InvalidAttachmentID.NotFound", "No attachment " + request.getAttachmentId());
			}
		}

		public void deleteNetworkInterface(CloudNetworkRequest request) throws CloudException {
			synchronized (InMemoryCloud.class) {
				check();
				CloudNetworkInterface nic = nics.get(request.getNetworkInterfaceId());
				if (nic == null || nic.getInstanceId() != null) {
					throw new CloudComputeException("InvalidNetworkInterfaceID", "The interface "
							+ request.getNetworkInterfaceId() + " does not exist or is attached");
				}
				nics.remove(nic.getNetworkId());
			}
		}

		public CloudSubnet getCloudSubnet(CloudSubnetRequest request) throws CloudException {
			synchronized (InMemoryCloud.class) {
				check();
				return JAXBCopy.of(subnet(request.getSubnetId()), CloudSubnet.class);
			}
		}

		public CloudSecurityGroup getSecurityGroup(CloudSecurityGroupRequest request) throws CloudException {
			synchronized (InMemoryCloud.class) {
				check();
				return JAXBCopy.of(getSecurityGroup0(request.getSecurityGroupId()), CloudSecurityGroup.class);
			}
		}

		private CloudSecurityGroup getSecurityGroup0(String groupId) throws CloudException {
			CloudSecurityGroup group = groupId == null ? null : groups.get(groupId);
			if (group == null) {
				throw new CloudComputeException("InvalidGroup.NotFound", "The security group " + groupId + " does not exist");
			}
			return group;
		}

		private static String key(CloudObjectRequest request) {
			return request.getBucketName() + "/" + request.getObjectPrefix() + "/" + request.getRemoteName();
		}

		public boolean uploadFile(CloudObjectRequest request) throws CloudException {
			byte[] data;
			try {
				data = Files.readAllBytes(Paths.get(request.getFileName()));
			} catch (IOException e) {
				throw new CloudException("FileNotFound", "Cannot read " + request.getFileName());
			}
			synchronized (InMemoryCloud.class) {
				check();
				objects.put(key(request), data);
				return true;
			}
		}

		public boolean deleteFile(CloudObjectRequest request) throws CloudException {
			synchronized (InMemoryCloud.class) {
				check();
				// A missing key gives false here, while S3 reports success for deleting a key that
				// does not exist.
				return objects.remove(key(request)) != null;
			}
		}

		public InputStream getFile(CloudObjectRequest request) throws CloudException {
			synchronized (InMemoryCloud.class) {
				check();
				byte[] data = objects.get(key(request));
				if (data == null) {
					throw new CloudComputeException("NoSuchKey", "The specified key does not exist: " + key(request));
				}
				return new ByteArrayInputStream(data);
			}
		}
	}

	/**
	 * Copies a bean by marshalling it, so that callers never hold the cloud's own objects.
	 */
	static class JAXBCopy {
		static <T> T of(T bean, Class<T> type) {
			java.io.StringWriter out = new java.io.StringWriter();
			JAXB.marshal(new javax.xml.bind.JAXBElement<T>(new javax.xml.namespace.QName("copy"), type, bean), out);
			return JAXB.unmarshal(new java.io.StringReader(out.toString()), type);
		}
	}
}
