package com.ca.arcflash.instantvm.SARJobScript;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.JAXB;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The assured recovery tasks a node is tested by, as kept in the node's
 * {node}-AssuredRecovery-Job.xml.
 */
@XmlRootElement
public class AssuredRecoveryNodeJobScript {
	private AssuredRecoveryNode nodeInfo;
	/**
	 * Starts empty, and the getter returns the live list.
	 */
	private List<AssuredRecoveryTestInfo> arTestInfos = new ArrayList<AssuredRecoveryTestInfo>();
	private boolean mspPlan;

	/**
	 * A copy that shares nothing with this script, made through its XML form.
	 */
	public Object deepCopy() {
		// Only what JAXB binds reaches the copy. Nested hypervisor subclasses come back as their
		// own type through @XmlSeeAlso on HypervisorInfo. The return type is Object, so callers
		// cast.
		StringWriter writer = new StringWriter();
		JAXB.marshal(this, writer);
		return JAXB.unmarshal(new StringReader(writer.toString()), AssuredRecoveryNodeJobScript.class);
	}
	
	public AssuredRecoveryNode getNodeInfo() {
		return nodeInfo;
	}
	public void setNodeInfo(AssuredRecoveryNode nodeInfo) {
		this.nodeInfo = nodeInfo;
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
}
