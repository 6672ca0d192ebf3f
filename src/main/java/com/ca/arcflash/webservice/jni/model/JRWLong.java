package com.ca.arcflash.webservice.jni.model;

/**
 * A number the native engine hands back.
 */
public class JRWLong {
	/**
	 * Mutable, so a native call can hand a number back through it.
	 */
	private long value;

	public long getValue() {
		return value;
	}
	public void setValue(long value) {
		this.value = value;
	}
}
