package com.ca.arcflash.webservice.scheduler;

/**
 * A scheduled job of a VM plan.
 */
public abstract class BaseVSphereJob extends BaseJob {
}
