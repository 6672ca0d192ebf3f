/*
 * Severity of an ActionResultMessage; ERROR is its only value.
 */
package com.ca.arcflash.webservice.data;

public enum ActionResultMessageLevel {
	ERROR
}
