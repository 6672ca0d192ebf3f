package com.ca.arcflash.webservice.data.job.rps;

/**
 * The job another job may wait for.
 */
public class JobDependencySource {
}
