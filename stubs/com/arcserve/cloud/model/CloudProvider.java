package com.arcserve.cloud.model;

/**
 * Stand-in (cloud provider library): the clouds a client can reach; all reach the one in-memory
 * cloud of InMemoryCloud.
 */
public enum CloudProvider {
	AMAZON, AMAZON_CHINA, AZURE
}
