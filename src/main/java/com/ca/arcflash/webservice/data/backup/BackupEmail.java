/*
 * Holds a plan's alert mail settings as plain mutable fields: which events send mail, the SMTP
 * server and its login, the sender and recipients, and an optional proxy with its own login. Every
 * getter returns its field as stored and every setter stores its argument unchanged. Nothing
 * checks related fields against each other, so a consumer decides for itself, for example, whether
 * the proxy fields matter when enableProxy is false. Fields start at Java defaults: false, 0 and
 * null.
 */
package com.ca.arcflash.webservice.data.backup;

import com.ca.arcflash.common.NotPrintAttribute;

/**
 * The alert mail settings of a plan.
 */
public class BackupEmail {
	private String subject;
	/**
	 * Nothing here links this flag to the per-event flags below; setting it false leaves
	 * enableEmailOnSuccess and the rest as they were.
	 */
	private boolean enableEmail;
	private boolean enableEmailOnSuccess;
	private boolean enableEmailOnRecoveryPointCheckFailure;
	private boolean enableEmailOnMissedJob;
	private boolean enableHTMLFormat;
	/**
	 * enableSsl and enableTls are separate booleans and nothing here stops both from being true at
	 * once.
	 */
	private boolean enableSsl;
	/**
	 * Defaults to 0 and is stored without a range check, so any int, negative values included, is
	 * kept as given.
	 */
	private int smtpPort;
	private String smtp;
	private String mailUser;
	/**
	 * mailPassword and proxyPassword carry NotPrintAttribute while mailUser and proxyUsername do
	 * not; a new secret field added here should be annotated the same way.
	 */
	@NotPrintAttribute
	private String mailPassword;
	private boolean enableTls;
	/**
	 * mailUser and mailPassword are stored whether or not mailAuth is set.
	 */
	private boolean mailAuth;
	private String fromAddress;
	/**
	 * The array reference itself is kept and returned, so changing an element of the array passed
	 * to setRecipientsAsArray, or returned by getRecipientsAsArray, changes these settings too;
	 * null is allowed and is the default.
	 */
	private String[] recipientsAsArray;
	/**
	 * This flag does not clear or check proxyAddress, proxyPort, proxyAuth or the proxy login;
	 * those keep their values whatever it is set to.
	 */
	private boolean enableProxy;
	private String proxyAddress;
	/**
	 * Like smtpPort, defaults to 0 and accepts any int.
	 */
	private int proxyPort;
	private boolean proxyAuth;
	private String proxyUsername;
	@NotPrintAttribute
	private String proxyPassword;

	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public boolean isEnableEmail() {
		return enableEmail;
	}
	public void setEnableEmail(boolean enableEmail) {
		this.enableEmail = enableEmail;
	}
	public boolean isEnableEmailOnSuccess() {
		return enableEmailOnSuccess;
	}
	public void setEnableEmailOnSuccess(boolean enableEmailOnSuccess) {
		this.enableEmailOnSuccess = enableEmailOnSuccess;
	}
	public boolean isEnableEmailOnRecoveryPointCheckFailure() {
		return enableEmailOnRecoveryPointCheckFailure;
	}
	public void setEnableEmailOnRecoveryPointCheckFailure(boolean enableEmailOnRecoveryPointCheckFailure) {
		this.enableEmailOnRecoveryPointCheckFailure = enableEmailOnRecoveryPointCheckFailure;
	}
	public boolean isEnableEmailOnMissedJob() {
		return enableEmailOnMissedJob;
	}
	public void setEnableEmailOnMissedJob(boolean enableEmailOnMissedJob) {
		this.enableEmailOnMissedJob = enableEmailOnMissedJob;
	}
	public boolean isEnableHTMLFormat() {
		return enableHTMLFormat;
	}
	public void setEnableHTMLFormat(boolean enableHTMLFormat) {
		this.enableHTMLFormat = enableHTMLFormat;
	}
	public boolean isEnableSsl() {
		return enableSsl;
	}
	public void setEnableSsl(boolean enableSsl) {
		this.enableSsl = enableSsl;
	}
	public int getSmtpPort() {
		return smtpPort;
	}
	public void setSmtpPort(int smtpPort) {
		this.smtpPort = smtpPort;
	}
	public String getSmtp() {
		return smtp;
	}
	public void setSmtp(String smtp) {
		this.smtp = smtp;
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
	public boolean isEnableTls() {
		return enableTls;
	}
	public void setEnableTls(boolean enableTls) {
		this.enableTls = enableTls;
	}
	public boolean isMailAuth() {
		return mailAuth;
	}
	public void setMailAuth(boolean mailAuth) {
		this.mailAuth = mailAuth;
	}
	public String getFromAddress() {
		return fromAddress;
	}
	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}
	public String[] getRecipientsAsArray() {
		return recipientsAsArray;
	}
	public void setRecipientsAsArray(String[] recipientsAsArray) {
		this.recipientsAsArray = recipientsAsArray;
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
