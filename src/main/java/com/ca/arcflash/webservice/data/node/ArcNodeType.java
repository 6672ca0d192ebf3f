/*
 * Names the four kinds of node that ArcNodeInfo can carry.
 */
package com.ca.arcflash.webservice.data.node;

public enum ArcNodeType {
	AGENT,
	VM,
	CIFS,
	OFFICE365
}
