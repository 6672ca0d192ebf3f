/*
 * Bean that groups a test's scripts into three lists by when they run; nothing here orders or runs
 * them.
 */
package com.ca.arcflash.instantvm;

import java.util.ArrayList;
import java.util.List;

/**
 * The scripts run before, inside and after an assured recovery test.
 */
public class CheckPoint {
	/**
	 * The lists start empty, so a checkpoint with no scripts can be looped over without null
	 * checks; a setter given null brings the null back, and each setter keeps the caller's list
	 * rather than a copy.
	 */
	private List<CustomerScripts> scriptsRunBeforeAR = new ArrayList<CustomerScripts>();
	private List<CustomerScripts> scriptsRunAfterAR = new ArrayList<CustomerScripts>();
	private List<CustomerScripts> scriptsRunInsideVM = new ArrayList<CustomerScripts>();

	public List<CustomerScripts> getScriptsRunBeforeAR() {
		return scriptsRunBeforeAR;
	}
	public void setScriptsRunBeforeAR(List<CustomerScripts> scriptsRunBeforeAR) {
		this.scriptsRunBeforeAR = scriptsRunBeforeAR;
	}
	public List<CustomerScripts> getScriptsRunAfterAR() {
		return scriptsRunAfterAR;
	}
	public void setScriptsRunAfterAR(List<CustomerScripts> scriptsRunAfterAR) {
		this.scriptsRunAfterAR = scriptsRunAfterAR;
	}
	public List<CustomerScripts> getScriptsRunInsideVM() {
		return scriptsRunInsideVM;
	}
	public void setScriptsRunInsideVM(List<CustomerScripts> scriptsRunInsideVM) {
		this.scriptsRunInsideVM = scriptsRunInsideVM;
	}
}
