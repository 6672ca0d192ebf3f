package com.ca.arcflash.webservice.util;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends a mail over SMTP. (Minimal: the members virtual standby alerts use.)
 */
public class EmailSender {
	private String SMTP;
	private int smptPort;
	private String fromAddress;
	private String[] recipients;
	private String subject;
	private String content;
	private boolean mailAuth;
	private String mailUser;
	private String mailPassword;

	public void setSMTP(String SMTP) {
		this.SMTP = SMTP;
	}
	public void setSmptPort(int smptPort) {
		this.smptPort = smptPort;
	}
	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}
	public void setRecipients(String[] recipients) {
		this.recipients = recipients;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public void setContent(String content) {
		this.content = content;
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

	public void sendEmail() throws MessagingException {
		Properties props = new Properties();
		props.put("mail.smtp.host", SMTP);
		props.put("mail.smtp.port", String.valueOf(smptPort));
		props.put("mail.smtp.auth", String.valueOf(mailAuth));
		Session session = Session.getInstance(props);
		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(fromAddress));
		for (String recipient : recipients) {
			message.addRecipient(Message.RecipientType.TO, new InternetAddress(recipient));
		}
		message.setSubject(subject);
		message.setText(content);
		if (mailAuth) {
			Transport.send(message, mailUser, mailPassword);
		} else {
			Transport.send(message);
		}
	}
}
