/*
 * Holds the mail alert settings. These are the SMTP server and port with SSL and TLS switches, an
 * optional login, the sender, a recipient array, the subject and an HTML flag. There is also an
 * optional proxy with its own optional login. The mailAuth, enableProxy and proxyAuth flags only
 * record choices; nothing here clears or checks the fields they govern, so readers must test each
 * flag before using the matching account or proxy values.
 */
package com.ca.arcflash.jobscript.alert;

/**
 * The e-mail alert settings: server, account, proxy, sender, recipients.
 */
public class EmailModel {
	/**
	 * With an all-capitals name, bean introspection derives the property name SMTP from getSMTP
	 * and setSMTP.
	 */
	private String SMTP;
	/**
	 * The property name follows the accessors' spelling, smptPort, so renaming them changes the
	 * name any by-name binding sees. The field reads 0 until set.
	 */
	private int smptPort;
	private boolean useSsl;
	/**
	 * Kept separately from useSsl, so both switches can be true together.
	 */
	private boolean useTls;
	private boolean mailAuth;
	private String mailUser;
	private String mailPassword;
	private String fromAddress;
	/**
	 * Null until set, not empty. The array is stored and returned as the same reference, so later
	 * changes to the caller's array show through here.
	 */
	private String[] recipients;
	private String subject;
	private boolean htmlFormat;
	private boolean enableProxy;
	private String proxyAddress;
	/**
	 * Reads 0 until set and is used only when enableProxy is true.
	 */
	private int proxyPort;
	private boolean proxyAuth;
	private String proxyUsername;
	private String proxyPassword;

	public String getSMTP() {
		return SMTP;
	}
	public void setSMTP(String SMTP) {
		this.SMTP = SMTP;
	}
	public int getSmptPort() {
		return smptPort;
	}
	public void setSmptPort(int smptPort) {
		this.smptPort = smptPort;
	}
	public boolean isUseSsl() {
		return useSsl;
	}
	public void setUseSsl(boolean useSsl) {
		this.useSsl = useSsl;
	}
	public boolean isUseTls() {
		return useTls;
	}
	public void setUseTls(boolean useTls) {
		this.useTls = useTls;
	}
	public boolean isMailAuth() {
		return mailAuth;
	}
	public void setMailAuth(boolean mailAuth) {
		this.mailAuth = mailAuth;
	}
	public String getMailUser() {
		return mailUser;
	}
	public void setMailUser(String mailUser) {
		this.mailUser = mailUser;
	}
	public String getMailPassword() {
		return mailPassword;
	}
	public void setMailPassword(String mailPassword) {
		this.mailPassword = mailPassword;
	}
	public String getFromAddress() {
		return fromAddress;
	}
	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}
	public String[] getRecipients() {
		return recipients;
	}
	public void setRecipients(String[] recipients) {
		this.recipients = recipients;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public boolean isHtmlFormat() {
		return htmlFormat;
	}
	public void setHtmlFormat(boolean htmlFormat) {
		this.htmlFormat = htmlFormat;
	}
	public boolean isEnableProxy() {
		return enableProxy;
	}
	public void setEnableProxy(boolean enableProxy) {
		this.enableProxy = enableProxy;
	}
	public String getProxyAddress() {
		return proxyAddress;
	}
	public void setProxyAddress(String proxyAddress) {
		this.proxyAddress = proxyAddress;
	}
	public int getProxyPort() {
		return proxyPort;
	}
	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}
	public boolean isProxyAuth() {
		return proxyAuth;
	}
	public void setProxyAuth(boolean proxyAuth) {
		this.proxyAuth = proxyAuth;
	}
	public String getProxyUsername() {
		return proxyUsername;
	}
	public void setProxyUsername(String proxyUsername) {
		this.proxyUsername = proxyUsername;
	}
	public String getProxyPassword() {
		return proxyPassword;
	}
	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}
}
