package com.arcserve.cloud.exception;

/**
 * Stand-in (cloud provider library): a failed call on a resource, such as a missing object
 * ("NoSuchKey") or instance.
 */
public class CloudComputeException extends CloudException {
	private static final long serialVersionUID = 1L;

	public CloudComputeException(String errorCode, String message) {
		super(errorCode, message);
	}
}
