/*
 * Object upload, delete and download, implemented by InMemoryCloud.Client.
 */
package com.arcserve.cloud;

import java.io.InputStream;

import com.arcserve.cloud.exception.CloudException;
import com.arcserve.cloud.model.CloudCredentials;
import com.arcserve.cloud.model.CloudProxy;
import com.arcserve.cloud.request.CloudObjectRequest;

/**
 * Stand-in (cloud provider library): the object storage calls of a cloud client.
 */
public interface ICloudStorage {
	void connect(CloudCredentials credentials, CloudProxy proxy) throws CloudException;
	void setStorageRegion(String region);
	void disconnect();

	boolean uploadFile(CloudObjectRequest request) throws CloudException;
	boolean deleteFile(CloudObjectRequest request) throws CloudException;
	InputStream getFile(CloudObjectRequest request) throws CloudException;
}
