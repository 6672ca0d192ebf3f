package com.ca.arcflash.jobscript.alert;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The alert mails of a virtual standby node: which events send one, and how it is sent.
 */
@XmlRootElement(name = "AlertJobScript")
public class AlertJobScript {
	/**
	 * The root element name is fixed by the annotation, so renaming the class does not change the
	 * XML.
	 */
	private String AFGuid;
	/**
	 * Starts empty, while emailModel is null until set.
	 */
	private List<AlertType> alerts = new ArrayList<AlertType>();
	private EmailModel emailModel;

	public String getAFGuid() {
		return AFGuid;
	}
	public void setAFGuid(String AFGuid) {
		this.AFGuid = AFGuid;
	}
	public List<AlertType> getAlerts() {
		return alerts;
	}
	public void setAlerts(List<AlertType> alerts) {
		this.alerts = alerts;
	}
	public EmailModel getEmailModel() {
		return emailModel;
	}
	public void setEmailModel(EmailModel emailModel) {
		this.emailModel = emailModel;
	}
}
