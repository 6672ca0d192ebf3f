/*
 * A plain bean holding one session's assured recovery outcome. It records the node, the test
 * server, the session and the job that ran, the test method results, and the timing figures. Every
 * field is read and written only through its getter and setter, with no checks and no derived
 * values. Because both recovery times are held as strings, the exceedRTO flag and any comparison
 * of the times must be worked out by whoever fills the bean.
 */
package com.ca.arcflash.instantvm.SARJobScript;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of the assured recovery test of one session.
 */
public class AssuredRecoveryTestResult {
	private String nodeName;
	private String nodeUUID;
	private String arTestServer;
	private String sessionNumber;
	private String sessionUUID;
	private long jobID;
	/**
	 * Starts as an empty list, so getTestMethod returns null only after setTestMethod(null). The
	 * getter hands out the live list, so callers add method results to it directly.
	 */
	private List<TestMethodResult> testMethod = new ArrayList<TestMethodResult>();
	private String recoveryTimeObjectiveInSecond;
	private String recoveryTimeActualInSecond;
	private String verifyTime;
	/**
	 * Held apart from the two recovery time strings; nothing in this class keeps the flag in step
	 * with them.
	 */
	private boolean exceedRTO;
	/**
	 * Like jobID, this reads 0 until it is set.
	 */
	private long verifyStatus;

	public String getNodeName() {
		return nodeName;
	}
	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}
	public String getNodeUUID() {
		return nodeUUID;
	}
	public void setNodeUUID(String nodeUUID) {
		this.nodeUUID = nodeUUID;
	}
	public String getArTestServer() {
		return arTestServer;
	}
	public void setArTestServer(String arTestServer) {
		this.arTestServer = arTestServer;
	}
	public String getSessionNumber() {
		return sessionNumber;
	}
	public void setSessionNumber(String sessionNumber) {
		this.sessionNumber = sessionNumber;
	}
	public String getSessionUUID() {
		return sessionUUID;
	}
	public void setSessionUUID(String sessionUUID) {
		this.sessionUUID = sessionUUID;
	}
	public long getJobID() {
		return jobID;
	}
	public void setJobID(long jobID) {
		this.jobID = jobID;
	}
	public List<TestMethodResult> getTestMethod() {
		return testMethod;
	}
	public void setTestMethod(List<TestMethodResult> testMethod) {
		this.testMethod = testMethod;
	}
	public String getRecoveryTimeObjectiveInSecond() {
		return recoveryTimeObjectiveInSecond;
	}
	public void setRecoveryTimeObjectiveInSecond(String recoveryTimeObjectiveInSecond) {
		this.recoveryTimeObjectiveInSecond = recoveryTimeObjectiveInSecond;
	}
	public String getRecoveryTimeActualInSecond() {
		return recoveryTimeActualInSecond;
	}
	public void setRecoveryTimeActualInSecond(String recoveryTimeActualInSecond) {
		this.recoveryTimeActualInSecond = recoveryTimeActualInSecond;
	}
	public String getVerifyTime() {
		return verifyTime;
	}
	public void setVerifyTime(String verifyTime) {
		this.verifyTime = verifyTime;
	}
	public boolean isExceedRTO() {
		return exceedRTO;
	}
	public void setExceedRTO(boolean exceedRTO) {
		this.exceedRTO = exceedRTO;
	}
	public long getVerifyStatus() {
		return verifyStatus;
	}
	public void setVerifyStatus(long verifyStatus) {
		this.verifyStatus = verifyStatus;
	}
}
