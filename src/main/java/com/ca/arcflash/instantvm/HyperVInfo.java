package com.ca.arcflash.instantvm;

/**
 * The Hyper-V server a test runs its VM on.
 */
public class HyperVInfo extends HypervisorInfo {
}
