/*
 * Holds all settings of one instant VM run as a mutable bean that JAXB turns into an XML document
 * and back, since the class is marked as an XML root element. The node list starts empty and every
 * other field starts null, zero or false until a setter fills it. deepClone is the only method
 * with logic; the rest are plain getter and setter pairs that store what they are given.
 */
package com.ca.arcflash.instantvm;

import com.ca.arcflash.jobscript.alert.EmailModel;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.JAXB;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An instant VM job (an assured recovery run): the nodes and sessions, the hypervisor, the job and
 * its alerts, as kept in the run's script.
 */
@XmlRootElement
public class InstantVMConfig {
	/**
	 * Starts as an empty list so a run with no nodes loops cleanly; setInstantVMNodes stores the
	 * caller's list itself, not a copy.
	 */
	private List<InstantVMNode> instantVMNodes = new ArrayList<InstantVMNode>();
	/**
	 * Kept apart from hypervisorInfo; nothing here checks that the enum value matches the subclass
	 * stored there, for example VMWARE with a HyperVInfo.
	 */
	private HypervisorType hypervisorType;
	/**
	 * Declared as the base type; the concrete VMWareInfo or HyperVInfo object is kept as is, and
	 * the XmlSeeAlso on HypervisorInfo lets JAXB record which one it was.
	 */
	private HypervisorInfo hypervisorInfo;
	private String vmConfigPath;
	private String proxyHostname;
	private int jobType;
	private long jobID;
	private long startJobId;
	private long startTime;
	private String IVMJobUUID;
	private long ARJobPhase;
	private String nodeUUID;
	private String nodeName;
	private String nodeHostname;
	private String planName;
	private EmailModel emailModel;
	private long emailAlertType;
	private boolean needInstallNFSFeature;
	private boolean jobResCleared;
	private boolean needPowerOn;
	private boolean generateReport;
	private long restartFlag;
	private long processPID;

	/**
	 * A copy that shares nothing with this configuration, made through its XML form.
	 */
	public Object deepClone() {
		// The object is marshalled into an in-memory string and unmarshalled as a fresh
		// InstantVMConfig, so the copy shares no list or nested object with this one; only what
		// JAXB binds is copied, anything it does not bind comes back at its default, and a binding
		// failure surfaces as a DataBindingException from JAXB.
		StringWriter writer = new StringWriter();
		JAXB.marshal(this, writer);
		// Returned as Object, so callers cast it back to InstantVMConfig.
		return JAXB.unmarshal(new StringReader(writer.toString()), InstantVMConfig.class);
	}
	
	public List<InstantVMNode> getInstantVMNodes() {
		return instantVMNodes;
	}
	public void setInstantVMNodes(List<InstantVMNode> instantVMNodes) {
		this.instantVMNodes = instantVMNodes;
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
	public String getVmConfigPath() {
		return vmConfigPath;
	}
	public void setVmConfigPath(String vmConfigPath) {
		this.vmConfigPath = vmConfigPath;
	}
	public String getProxyHostname() {
		return proxyHostname;
	}
	public void setProxyHostname(String proxyHostname) {
		this.proxyHostname = proxyHostname;
	}
	public int getJobType() {
		return jobType;
	}
	public void setJobType(int jobType) {
		this.jobType = jobType;
	}
	public long getJobID() {
		return jobID;
	}
	public void setJobID(long jobID) {
		this.jobID = jobID;
	}
	public long getStartJobId() {
		return startJobId;
	}
	public void setStartJobId(long startJobId) {
		this.startJobId = startJobId;
	}
	public long getStartTime() {
		return startTime;
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	public String getIVMJobUUID() {
		return IVMJobUUID;
	}
	/**
	 * The bean property name is IVMJobUUID, because JavaBeans keeps a name whose first two letters
	 * are capitals as it is.
	 */
	public void setIVMJobUUID(String IVMJobUUID) {
		this.IVMJobUUID = IVMJobUUID;
	}
	public long getARJobPhase() {
		return ARJobPhase;
	}
	public void setARJobPhase(long ARJobPhase) {
		this.ARJobPhase = ARJobPhase;
	}
	public String getNodeUUID() {
		return nodeUUID;
	}
	public void setNodeUUID(String nodeUUID) {
		this.nodeUUID = nodeUUID;
	}
	public String getNodeName() {
		return nodeName;
	}
	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}
	public String getNodeHostname() {
		return nodeHostname;
	}
	public void setNodeHostname(String nodeHostname) {
		this.nodeHostname = nodeHostname;
	}
	public String getPlanName() {
		return planName;
	}
	public void setPlanName(String planName) {
		this.planName = planName;
	}
	public EmailModel getEmailModel() {
		return emailModel;
	}
	public void setEmailModel(EmailModel emailModel) {
		this.emailModel = emailModel;
	}
	public long getEmailAlertType() {
		return emailAlertType;
	}
	public void setEmailAlertType(long emailAlertType) {
		this.emailAlertType = emailAlertType;
	}
	public boolean getNeedInstallNFSFeature() {
		return needInstallNFSFeature;
	}
	public void setNeedInstallNFSFeature(boolean needInstallNFSFeature) {
		this.needInstallNFSFeature = needInstallNFSFeature;
	}
	public boolean getJobResCleared() {
		return jobResCleared;
	}
	public void setJobResCleared(boolean jobResCleared) {
		this.jobResCleared = jobResCleared;
	}
	public boolean isNeedPowerOn() {
		return needPowerOn;
	}
	public void setNeedPowerOn(boolean needPowerOn) {
		this.needPowerOn = needPowerOn;
	}
	public boolean isGenerateReport() {
		return generateReport;
	}
	public void setGenerateReport(boolean generateReport) {
		this.generateReport = generateReport;
	}
	public long getRestartFlag() {
		return restartFlag;
	}
	public void setRestartFlag(long restartFlag) {
		this.restartFlag = restartFlag;
	}
	public long getProcessPID() {
		return processPID;
	}
	public void setProcessPID(long processPID) {
		this.processPID = processPID;
	}
}
