/*
 * Holds one mailbox's GUID, address and display name as three independent strings. All are null by
 * default and set without checks, and Office365Node keeps a list of these.
 */
package com.ca.arcflash.webservice.data.backup.extend;

/**
 * An Office 365 mailbox.
 */
public class Mailbox {
	private String emailGUID;
	private String emailAddress;
	private String accountDisplayName;

	public String getEmailGUID() {
		return emailGUID;
	}
	public void setEmailGUID(String emailGUID) {
		this.emailGUID = emailGUID;
	}
	public String getEmailAddress() {
		return emailAddress;
	}
	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}
	public String getAccountDisplayName() {
		return accountDisplayName;
	}
	public void setAccountDisplayName(String accountDisplayName) {
		this.accountDisplayName = accountDisplayName;
	}
}
