/*
 * JAXB root that wraps the per-session results in one list, so the whole set marshals to and from
 * a single XML document.
 */
package com.ca.arcflash.instantvm.SARJobScript;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The test results the engine writes to AssuredRecoveryResult.xml in the session folder.
 */
@XmlRootElement
public class AssuredRecoveryTestResultCollection {
	/**
	 * JAXB reaches this list through the public getter and setter. An empty document therefore
	 * still leaves an empty list rather than null.
	 */
	private List<AssuredRecoveryTestResult> assuredRecoveryTestResultCollection = new ArrayList<AssuredRecoveryTestResult>();

	public List<AssuredRecoveryTestResult> getAssuredRecoveryTestResultCollection() {
		return assuredRecoveryTestResultCollection;
	}
	public void setAssuredRecoveryTestResultCollection(List<AssuredRecoveryTestResult> assuredRecoveryTestResultCollection) {
		this.assuredRecoveryTestResultCollection = assuredRecoveryTestResultCollection;
	}
}
