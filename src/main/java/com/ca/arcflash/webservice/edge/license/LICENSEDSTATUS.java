package com.ca.arcflash.webservice.edge.license;

/**
 * The answer of the licence component: a valid or trial licence lets the job run; an expired or
 * missing one stops it.
 */
public enum LICENSEDSTATUS {
	/**
	 * A new status must fall on one side of the run/stop rule.
	 */
	VALID, TRIAL, EXPIRED, UNLICENSED
}
