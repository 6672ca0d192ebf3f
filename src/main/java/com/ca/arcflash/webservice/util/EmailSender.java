package com.ca.arcflash.webservice.util;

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

import com.ca.arcflash.common.NotPrintAttribute;

/**
 * Sends an alert mail over SMTP to the recipients, with the server, security and sender the
 * settings give.
 */
public class EmailSender {
	private static final Logger logger = Logger.getLogger(EmailSender.class);

	private String subject;
	private String content;
	private boolean highPriority;
	private long jobStatus;
	private long jobType;
	private int productType;
	private String protectedNode;
	private String SMTP;
	private int smptPort;
	private boolean useSsl;
	private boolean useTls;
	private boolean mailAuth;
	private String mailUser;
	@NotPrintAttribute
	private String mailPassword;
	private String fromAddress;
	private String[] recipients;
	private boolean enableProxy;
	private String proxyAddress;
	private int proxyPort;
	private boolean proxyAuth;
	private String proxyUsername;
	@NotPrintAttribute
	private String proxyPassword;

	/**
	 * Sends the mail as HTML or plain text; false when it could not be sent.
	 */
	public boolean sendEmail(boolean html) {
		Properties props = new Properties();
		props.setProperty("mail.smtp.host", SMTP);
		props.setProperty("mail.smtp.port", String.valueOf(smptPort));
		props.setProperty("mail.smtp.auth", String.valueOf(mailAuth));
		props.setProperty("mail.smtp.ssl.enable", String.valueOf(useSsl));
		props.setProperty("mail.smtp.starttls.enable", String.valueOf(useTls));
		if (enableProxy) {
			props.setProperty("mail.smtp.socks.host", proxyAddress);
			props.setProperty("mail.smtp.socks.port", String.valueOf(proxyPort));
		}
		Session session = Session.getInstance(props, !mailAuth ? null : new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(mailUser, mailPassword);
			}
		});
		try {
			MimeMessage message = new MimeMessage(session);
			message.setFrom(new InternetAddress(fromAddress));
			for (String recipient : recipients) {
				message.addRecipient(Message.RecipientType.TO, new InternetAddress(recipient));
			}
			message.setSubject(subject, "UTF-8");
			message.setSentDate(new Date());
			if (highPriority) {
				message.setHeader("X-Priority", "1");
			}
			if (html) {
				message.setContent(content, "text/html; charset=UTF-8");
			} else {
				message.setText(content, "UTF-8");
			}
			Transport.send(message);
			logger.info("Mail \"" + subject + "\" sent to " + String.join(",", recipients));
			return true;
		} catch (MessagingException | RuntimeException e) {
			logger.error("Fail to send mail \"" + subject + "\"", e);
			return false;
		}
	}

	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public boolean isHighPriority() {
		return highPriority;
	}
	public void setHighPriority(boolean highPriority) {
		this.highPriority = highPriority;
	}
	public long getJobStatus() {
		return jobStatus;
	}
	public void setJobStatus(long jobStatus) {
		this.jobStatus = jobStatus;
	}
	public long getJobType() {
		return jobType;
	}
	public void setJobType(long jobType) {
		this.jobType = jobType;
	}
	public int getProductType() {
		return productType;
	}
	public void setProductType(int productType) {
		this.productType = productType;
	}
	public String getProtectedNode() {
		return protectedNode;
	}
	public void setProtectedNode(String protectedNode) {
		this.protectedNode = protectedNode;
	}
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
