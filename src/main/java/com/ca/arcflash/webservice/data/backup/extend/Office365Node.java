/*
 * Holds one Office 365 account's node UUID, login and destination, plus a protectAll flag and a
 * list of Mailbox entries, all as plain fields with no checks.
 */
package com.ca.arcflash.webservice.data.backup.extend;

import com.ca.arcflash.common.NotPrintAttribute;
import java.util.List;

/**
 * An Office 365 account a plan backs up.
 */
public class Office365Node {
	private String nodeUUID;
	private String userName;
	/**
	 * password carries NotPrintAttribute; userName does not.
	 */
	@NotPrintAttribute
	private String password;
	private String destination;
	/**
	 * protectAll and mailboxes are independent. The list is kept as given whatever the flag says,
	 * and the two start at false and null.
	 */
	private boolean protectAll;
	/**
	 * The list is held by reference and not copied, so edits to it after setMailboxes show through
	 * getMailboxes.
	 */
	private List<Mailbox> mailboxes;

	public String getNodeUUID() {
		return nodeUUID;
	}
	public void setNodeUUID(String nodeUUID) {
		this.nodeUUID = nodeUUID;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getDestination() {
		return destination;
	}
	public void setDestination(String destination) {
		this.destination = destination;
	}
	public boolean isProtectAll() {
		return protectAll;
	}
	public void setProtectAll(boolean protectAll) {
		this.protectAll = protectAll;
	}
	public List<Mailbox> getMailboxes() {
		return mailboxes;
	}
	public void setMailboxes(List<Mailbox> mailboxes) {
		this.mailboxes = mailboxes;
	}
}
