/*
 * Declares the compute calls that InMemoryCloud.Client implements: connection, instances, disks,
 * snapshots, network interfaces, subnets and security groups.
 */
package com.arcserve.cloud;

import java.util.List;

import com.arcserve.cloud.exception.CloudException;
import com.arcserve.cloud.model.CloudCredentials;
import com.arcserve.cloud.model.CloudProxy;
import com.arcserve.cloud.model.compute.CloudDisk;
import com.arcserve.cloud.model.compute.CloudInstance;
import com.arcserve.cloud.model.compute.CloudSecurityGroup;
import com.arcserve.cloud.model.compute.CloudSnapshot;
import com.arcserve.cloud.model.compute.CloudSubnet;
import com.arcserve.cloud.request.CloudDiskRequest;
import com.arcserve.cloud.request.CloudInstanceRequest;
import com.arcserve.cloud.request.CloudNetworkRequest;
import com.arcserve.cloud.request.CloudSecurityGroupRequest;
import com.arcserve.cloud.request.CloudSnapshotRequest;
import com.arcserve.cloud.request.CloudSubnetRequest;

/**
 * Stand-in (cloud provider library): the compute calls of a cloud client.
 */
public interface ICloudCompute {
	void connect(CloudCredentials credentials, CloudProxy proxy) throws CloudException;
	void setRegion(String region);
	void disconnect();

	CloudInstance createCloudInstance(CloudInstance instance, boolean start) throws CloudException;
	void terminateInstance(CloudInstanceRequest request) throws CloudException;
	CloudInstance getInstance(CloudInstanceRequest request) throws CloudException;
	void assignInstanceType(String instanceId, String instanceType) throws CloudException;
	void assignSecurityGroup(String instanceId, List<String> groups) throws CloudException;
	void UpdateInstanceName(String instanceId, String name) throws CloudException;
	boolean startInstance(CloudInstanceRequest request) throws CloudException;
	boolean stopInstance(CloudInstanceRequest request) throws CloudException;

	CloudDisk getCloudDisk(String volumeId) throws CloudException;
	CloudDisk createCloudDisk(CloudDisk disk) throws CloudException;
	void deleteCloudDisk(String volumeId) throws CloudException;
	void attachCloudDisk(CloudDiskRequest request) throws CloudException;
	void detachCloudDisk(CloudDiskRequest request) throws CloudException;

	CloudSnapshot getSnapshot(CloudSnapshotRequest request) throws CloudException;
	CloudSnapshot createCloudDiskSnapshot(CloudSnapshotRequest request) throws CloudException;
	void deleteCloudDiskSnapshot(CloudSnapshotRequest request) throws CloudException;

	String createNetworkInterface(CloudNetworkRequest request) throws CloudException;
	void attachNetworkInterface(CloudNetworkRequest request) throws CloudException;
	void detachNetworkInterface(CloudNetworkRequest request) throws CloudException;
	void deleteNetworkInterface(CloudNetworkRequest request) throws CloudException;

	CloudSubnet getCloudSubnet(CloudSubnetRequest request) throws CloudException;
	CloudSecurityGroup getSecurityGroup(CloudSecurityGroupRequest request) throws CloudException;
}
