/*
 * Plan-wide bean: its node list and task list start empty and are stored as given by the setters,
 * and the plan fields are plain values with no checks. It uses the same AssuredRecoveryTestInfo
 * element type as the per-node AssuredRecoveryNodeJobScript.
 */
package com.ca.arcflash.instantvm.SARJobScript;

import java.util.ArrayList;
import java.util.List;

/**
 * An assured recovery task of a plan: the nodes it tests and the tests.
 */
public class AssuredRecoveryJobScript {
	/**
	 * Nodes and tasks are two separate lists, and nothing here links an entry of one to an entry
	 * of the other.
	 */
	private List<AssuredRecoveryNode> arNodes = new ArrayList<AssuredRecoveryNode>();
	private List<AssuredRecoveryTestInfo> arTestInfos = new ArrayList<AssuredRecoveryTestInfo>();
	private boolean mspPlan;
	private String planName;
	private String planUUID;
	/**
	 * Kept beside planUUID as a second identifier; nothing here relates the two.
	 */
	private String planGlobalUUID;
	private int planState;

	public List<AssuredRecoveryNode> getArNodes() {
		return arNodes;
	}
	public void setArNodes(List<AssuredRecoveryNode> arNodes) {
		this.arNodes = arNodes;
	}
	public List<AssuredRecoveryTestInfo> getArTestInfos() {
		return arTestInfos;
	}
	public void setArTestInfos(List<AssuredRecoveryTestInfo> arTestInfos) {
		this.arTestInfos = arTestInfos;
	}
	public boolean isMspPlan() {
		return mspPlan;
	}
	public void setMspPlan(boolean mspPlan) {
		this.mspPlan = mspPlan;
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
}
