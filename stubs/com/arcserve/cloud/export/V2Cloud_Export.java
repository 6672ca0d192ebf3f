package com.arcserve.cloud.export;

import com.arcserve.cloud.InMemoryCloud;
import com.arcserve.cloud.model.compute.CloudInstance;

/**
 * Stand-in (cloud provider library): finds the image of a platform and architecture in a region
 * of the in-memory cloud.
 */
public class V2Cloud_Export {
	public static String getImageId(CloudInstance instance, String region) {
		return InMemoryCloud.imageOf(instance.getPlatform(), instance.getArchitecture(), region);
	}
}
