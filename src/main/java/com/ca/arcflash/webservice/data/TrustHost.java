package com.ca.arcflash.webservice.data;

/**
 * A host this service trusts, by name.
 */
public class TrustHost {
	/**
	 * equals is not overridden, so two hosts with one name are not equal.
	 */
	private String name;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
}
