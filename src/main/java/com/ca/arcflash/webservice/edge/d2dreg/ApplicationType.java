package com.ca.arcflash.webservice.edge.d2dreg;

/**
 * The management console applications this agent can be registered with.
 */
public enum ApplicationType {
	/**
	 * name() picks the registration file, so renaming a value, spelling included, changes which
	 * file is read.
	 */
	CentralManagement, vShpereManager
}
