package com.ca.arcflash.webservice.edge.d2dreg;

/**
 * The consoles an agent may be registered to.
 */
public enum ApplicationType {
	vShpereManager, CentralManagement
}
