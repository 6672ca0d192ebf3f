package com.ca.arcflash.instantvm;

import java.util.ArrayList;
import java.util.List;

/**
 * A test of an assured recovery task: test method 0 instant VM (IVM), 1 instant virtual disk
 * (IVHD).
 */
public class TestMethod {
	private long testMethod;
	private String adminPassword;
	/**
	 * Starts empty. setCheckPoints keeps the caller's list itself, so later changes to that list
	 * show here.
	 */
	private List<CheckPoint> checkPoints = new ArrayList<CheckPoint>();

	public long getTestMethod() {
		return testMethod;
	}
	public void setTestMethod(long testMethod) {
		this.testMethod = testMethod;
	}
	public String getAdminPassword() {
		return adminPassword;
	}
	public void setAdminPassword(String adminPassword) {
		this.adminPassword = adminPassword;
	}
	public List<CheckPoint> getCheckPoints() {
		return checkPoints;
	}
	public void setCheckPoints(List<CheckPoint> checkPoints) {
		this.checkPoints = checkPoints;
	}
}
