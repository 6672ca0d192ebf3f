/*
 * Names the four states a node can report, PAUSED through UNKNOWN.
 */
package com.ca.arcflash.webservice.data.node;

public enum ArcNodeStatus {
	PAUSED,
	ACTIVED,
	INITIAL,
	UNKNOWN
}
