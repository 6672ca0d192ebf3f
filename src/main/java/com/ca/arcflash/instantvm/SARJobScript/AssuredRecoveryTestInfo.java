/*
 * One assured recovery task as a bean: where it runs, what it starts from, what it tests and how
 * it alerts, plus a copy of the plan's identity and an optional advanced schedule. All members are
 * getter and setter pairs that store what they are given, except hasAdvancedScheduler, which reads
 * the schedule. The test list starts empty; every other field starts null, zero or false.
 */
package com.ca.arcflash.instantvm.SARJobScript;

import com.ca.arcflash.instantvm.HypervisorInfo;
import com.ca.arcflash.instantvm.HypervisorType;
import com.ca.arcflash.instantvm.SessionInfo;
import com.ca.arcflash.instantvm.TestMethod;
import com.ca.arcflash.instantvm.VMInfo;
import com.ca.arcflash.jobscript.alert.EmailModel;
import com.ca.arcflash.webservice.data.AdvanceSchedule;
import java.util.ArrayList;
import java.util.List;

/**
 * An assured recovery task as a node keeps it: the hypervisor and server it runs on, the session,
 * the tests, the VM, alerts, the plan and the advanced schedule.
 */
public class AssuredRecoveryTestInfo {
	private String taskUUID;
	private String recoveryServer;
	private String vmConfigPath;
	/**
	 * Set separately from hypervisorInfo; nothing here keeps the enum and the stored
	 * HypervisorInfo subclass in step.
	 */
	private HypervisorType hypervisorType;
	private HypervisorInfo hypervisorInfo;
	/**
	 * This is the instantvm SessionInfo, a different class from the replication SessionInfo that
	 * HACommon reads session folders from.
	 */
	private SessionInfo sessionInfo;
	/**
	 * Starts empty; the setter keeps the caller's list, not a copy.
	 */
	private List<TestMethod> testMethods = new ArrayList<TestMethod>();
	private VMInfo vmInfo;
	private EmailModel emailModel;
	private long assuredRecoveryAlertType;
	/**
	 * The plan name, both UUIDs and state repeat the fields of AssuredRecoveryJobScript in each
	 * task; nothing here keeps the copies in step when the plan changes.
	 */
	private String planName;
	private String planUUID;
	private String planGlobalUUID;
	private int planState;
	private AdvanceSchedule advanceSchedule;

	/**
	 * True when the task runs in the time slots of an advanced schedule.
	 */
	public boolean hasAdvancedScheduler() {
		// False when no schedule is set or its daily item list is empty, so a schedule with zero
		// items counts the same as none; one item or more gives true. It needs
		// getDailyScheduleDetailItems to return a list, not null.
		return advanceSchedule != null && !advanceSchedule.getDailyScheduleDetailItems().isEmpty();
	}
	
	public String getTaskUUID() {
		return taskUUID;
	}
	public void setTaskUUID(String taskUUID) {
		this.taskUUID = taskUUID;
	}
	public String getRecoveryServer() {
		return recoveryServer;
	}
	public void setRecoveryServer(String recoveryServer) {
		this.recoveryServer = recoveryServer;
	}
	public String getVmConfigPath() {
		return vmConfigPath;
	}
	public void setVmConfigPath(String vmConfigPath) {
		this.vmConfigPath = vmConfigPath;
	}
	public HypervisorType getHypervisorType() {
		return hypervisorType;
	}
	public void setHypervisorType(HypervisorType hypervisorType) {
		this.hypervisorType = hypervisorType;
	}
	public HypervisorInfo getHypervisorInfo() {
		return hypervisorInfo;
	}
	public void setHypervisorInfo(HypervisorInfo hypervisorInfo) {
		this.hypervisorInfo = hypervisorInfo;
	}
	public SessionInfo getSessionInfo() {
		return sessionInfo;
	}
	public void setSessionInfo(SessionInfo sessionInfo) {
		this.sessionInfo = sessionInfo;
	}
	public List<TestMethod> getTestMethods() {
		return testMethods;
	}
	public void setTestMethods(List<TestMethod> testMethods) {
		this.testMethods = testMethods;
	}
	public VMInfo getVmInfo() {
		return vmInfo;
	}
	public void setVmInfo(VMInfo vmInfo) {
		this.vmInfo = vmInfo;
	}
	public EmailModel getEmailModel() {
		return emailModel;
	}
	public void setEmailModel(EmailModel emailModel) {
		this.emailModel = emailModel;
	}
	public long getAssuredRecoveryAlertType() {
		return assuredRecoveryAlertType;
	}
	public void setAssuredRecoveryAlertType(long assuredRecoveryAlertType) {
		this.assuredRecoveryAlertType = assuredRecoveryAlertType;
	}
	public String getPlanName() {
		return planName;
	}
	public void setPlanName(String planName) {
		this.planName = planName;
	}
	public String getPlanUUID() {
		return planUUID;
	}
	public void setPlanUUID(String planUUID) {
		this.planUUID = planUUID;
	}
	public String getPlanGlobalUUID() {
		return planGlobalUUID;
	}
	public void setPlanGlobalUUID(String planGlobalUUID) {
		this.planGlobalUUID = planGlobalUUID;
	}
	public int getPlanState() {
		return planState;
	}
	public void setPlanState(int planState) {
		this.planState = planState;
	}
	public AdvanceSchedule getAdvanceSchedule() {
		return advanceSchedule;
	}
	public void setAdvanceSchedule(AdvanceSchedule advanceSchedule) {
		this.advanceSchedule = advanceSchedule;
	}
}
