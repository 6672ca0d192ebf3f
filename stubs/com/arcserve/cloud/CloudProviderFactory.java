package com.arcserve.cloud;

import com.arcserve.cloud.model.CloudProvider;

/**
 * Stand-in (cloud provider library): hands out clients of the in-memory cloud; every provider
 * reaches the same cloud.
 */
public class CloudProviderFactory {
	public static ICloudCompute getCloudComputeProviderImpl(CloudProvider provider) {
		return new InMemoryCloud.Client();
	}

	public static ICloudStorage getCloudStorageProviderImpl(CloudProvider provider) {
		return new InMemoryCloud.Client();
	}
}
