/*
 * Sends one alert mail through JavaMail. Callers fill the server, account, proxy, address, subject
 * and content fields through the setters, then call sendEmail. sendEmail turns those fields into
 * session properties, builds a MIME message and hands it to Transport. The job type, status, node
 * and product fields only feed the success log line. Failures are logged and reported as false
 * rather than thrown, so callers must check the return value.
 */
package com.ca.arcflash.webservice.util;

import com.ca.arcflash.common.NotPrintAttribute;

import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

/**
 * Sends an alert mail about a job over SMTP: the server, account and proxy of the alert settings,
 * the subject and content, and the job it is about.
 */
public class EmailSender {
	private static final Logger logger = Logger.getLogger(EmailSender.class);

	private String SMTP;
	private int smptPort;
	private boolean useSsl;
	private boolean useTls;
	private boolean mailAuth;
	private String mailUser;
	private String mailPassword;
	private String fromAddress;
	/**
	 * Each entry is parsed as an address in sendEmail. A null array makes the loop throw, which is
	 * caught and returned as false.
	 */
	private String[] recipients;
	private boolean enableProxy;
	private String proxyAddress;
	private int proxyPort;
	private boolean proxyAuth;
	private String proxyUsername;
	private String proxyPassword;
	private long jobType;
	private long jobStatus;
	private String protectedNode;
	private int productType;
	private String subject;
	private String content;

	/**
	 * Sends the mail to the recipients, as HTML or plain text; false when it could not be sent.
	 */
	public boolean sendEmail(boolean html) {
		// Values are stored as strings, so port 25 becomes "25". Properties.getProperty, which the
		// mail session reads them through, returns null for values that are not strings.
		Properties props = new Properties();
		props.put("mail.smtp.host", SMTP);
		props.put("mail.smtp.port", String.valueOf(smptPort));
		props.put("mail.smtp.auth", String.valueOf(mailAuth));
		props.put("mail.smtp.ssl.enable", String.valueOf(useSsl));
		props.put("mail.smtp.starttls.enable", String.valueOf(useTls));
		// With enableProxy false, the proxy fields are ignored even when filled.
		if (enableProxy) {
			props.put("mail.smtp.proxy.host", proxyAddress);
			props.put("mail.smtp.proxy.port", String.valueOf(proxyPort));
			if (proxyAuth) {
				props.put("mail.smtp.proxy.user", proxyUsername);
				props.put("mail.smtp.proxy.password", proxyPassword);
			}
		}
		// The authenticator is given only when mailAuth is set. It reads mailUser and mailPassword
		// when the server asks, during sending, so both must be set before sendEmail.
		Session session = Session.getInstance(props, !mailAuth ? null : new Authenticator() {
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(mailUser, mailPassword);
			}
		});
		try {
			MimeMessage message = new MimeMessage(session);
			// A malformed from or recipient address throws AddressException, which is a
			// MessagingException. The mail is then not sent and false is returned.
			message.setFrom(new InternetAddress(fromAddress));
			for (String recipient : recipients) {
				message.addRecipient(Message.RecipientType.TO, new InternetAddress(recipient));
			}
			// Subject and body are encoded as UTF-8 so that non-ASCII text is kept.
			message.setSubject(subject, "UTF-8");
			message.setSentDate(new Date());
			// X-Priority 1 is the highest-priority value for mail clients that read that header.
			if (highPriority) {
				message.setHeader("X-Priority", "1");
			}
			if (html) {
				message.setContent(content, "text/html; charset=UTF-8");
			} else {
				message.setText(content, "UTF-8");
			}
			// Transport.send connects with the session properties, sends the message and closes
			// the connection. It throws if the connection fails or the server refuses the message.
			Transport.send(message);
			logger.info(String.format("Sent alert mail \"%s\" of job type %d (status %d, node %s, product %d)", subject,
					jobType, jobStatus, protectedNode, productType));
			return true;
		} catch (MessagingException | RuntimeException e) {
			logger.error("Fail to send alert mail \"" + subject + "\" through " + SMTP + ":" + smptPort, e);
			return false;
		}
	}

	public void setSMTP(String SMTP) {
		this.SMTP = SMTP;
	}
	public void setSmptPort(int smptPort) {
		this.smptPort = smptPort;
	}
	public void setUseSsl(boolean useSsl) {
		this.useSsl = useSsl;
	}
	public void setUseTls(boolean useTls) {
		this.useTls = useTls;
	}
	public void setMailAuth(boolean mailAuth) {
		this.mailAuth = mailAuth;
	}
	public void setMailUser(String mailUser) {
		this.mailUser = mailUser;
	}
	public void setMailPassword(String mailPassword) {
		this.mailPassword = mailPassword;
	}
	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}
	public void setRecipients(String[] recipients) {
		this.recipients = recipients;
	}
	public void setEnableProxy(boolean enableProxy) {
		this.enableProxy = enableProxy;
	}
	public void setProxyAddress(String proxyAddress) {
		this.proxyAddress = proxyAddress;
	}
	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}
	public void setProxyAuth(boolean proxyAuth) {
		this.proxyAuth = proxyAuth;
	}
	public void setProxyUsername(String proxyUsername) {
		this.proxyUsername = proxyUsername;
	}
	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}
	public void setJobType(long jobType) {
		this.jobType = jobType;
	}
	public void setJobStatus(long jobStatus) {
		this.jobStatus = jobStatus;
	}
	public void setProtectedNode(String protectedNode) {
		this.protectedNode = protectedNode;
	}
	public void setProductType(int productType) {
		this.productType = productType;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * Read by sendEmail. It is false until set, so no priority header is added by default.
	 */
	private boolean highPriority;

	public String getSubject() {
		return subject;
	}
	public void setHighPriority(boolean highPriority) {
		this.highPriority = highPriority;
	}
	public long getJobStatus() {
		return jobStatus;
	}
	public long getJobType() {
		return jobType;
	}
	public String getSMTP() {
		return SMTP;
	}
	public int getSmptPort() {
		return smptPort;
	}
	public boolean isUseSsl() {
		return useSsl;
	}
	public boolean isUseTls() {
		return useTls;
	}
	public boolean isMailAuth() {
		return mailAuth;
	}
	public String getMailUser() {
		return mailUser;
	}
	public String getMailPassword() {
		return mailPassword;
	}
	public String getFromAddress() {
		return fromAddress;
	}
	public String[] getRecipients() {
		return recipients;
	}
	public boolean isEnableProxy() {
		return enableProxy;
	}
	public String getProxyAddress() {
		return proxyAddress;
	}
	public int getProxyPort() {
		return proxyPort;
	}
	public boolean isProxyAuth() {
		return proxyAuth;
	}
	public String getProxyUsername() {
		return proxyUsername;
	}
	public String getProxyPassword() {
		return proxyPassword;
	}
}
