package com.ca.arcflash.instantvm;

/**
 * A script a test runs, and the password it runs with.
 */
public class CustomerScripts {
	/**
	 * Held as the string it was set to; this class neither encrypts nor decrypts it.
	 */
	private String executionPassword;

	public String getExecutionPassword() {
		return executionPassword;
	}
	public void setExecutionPassword(String executionPassword) {
		this.executionPassword = executionPassword;
	}
}
