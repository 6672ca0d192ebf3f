package com.arcserve.cloud.model.compute;

/**
 * Stand-in (cloud provider library): the states of an instance.
 */
public enum CloudInstanceState {
	Pending, Running, Stopping, Stopped, Terminated
}
