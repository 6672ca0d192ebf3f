package com.ca.arcflash.instantvm;

/**
 * A DNS server an instant VM updates, with its credential (kept encrypted at rest).
 */
public class DNSUpdaterParameter {
	/**
	 * Held in the form it was set with; no encryption or decryption happens in this class.
	 */
	private String credential;

	public String getCredential() {
		return credential;
	}
	public void setCredential(String credential) {
		this.credential = credential;
	}
}
