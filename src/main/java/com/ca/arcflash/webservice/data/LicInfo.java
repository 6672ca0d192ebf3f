package com.ca.arcflash.webservice.data;

/**
 * Licence information as the native engine reports it.
 */
public class LicInfo {
	/**
	 * Held as a long; nothing here decodes or checks its bits.
	 */
	private long dwLicense;

	public long getDwLicense() {
		return dwLicense;
	}
	public void setDwLicense(long dwLicense) {
		this.dwLicense = dwLicense;
	}
}
