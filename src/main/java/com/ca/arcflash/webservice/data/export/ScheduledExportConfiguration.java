/*
 * Holds the settings for copying recovery points: the destination and its login, an optional cloud
 * destination, plan and VM UUIDs, the interval, how many points to keep, compression, encryption
 * and an AdvanceSchedule. All fields are plain and unchecked except cloudInfo. Its getter is
 * annotated so that JAXB turns it into and from a DOM element through the nested CloudInfoAdapter,
 * which leaves the XML layout to CloudConfigXMLParser. The file-share and Office 365 subclasses
 * add per-node copy lists.
 */
package com.ca.arcflash.webservice.data.export;

import com.ca.arcflash.webservice.data.archive.ArchiveCloudDestInfo;
import com.ca.arcflash.webservice.data.AdvanceSchedule;
import com.ca.arcflash.common.NotPrintAttribute;
import com.ca.arcflash.webservice.util.CloudConfigXMLParser;

import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Copy of recovery points to another destination.
 */
public class ScheduledExportConfiguration {
	/**
	 * Although declared apart from the rest, destination is a plain field like them; copyToCloud
	 * and cloudInfo do not clear or replace it.
	 */
	private String destination;

	public String getDestination() {
		return destination;
	}
	public void setDestination(String destination) {
		this.destination = destination;
	}

	private boolean enableScheduledExport;
	private String planGlobalUUID;
	private String planUUID;
	private String vmInstanceUUID;
	/**
	 * copyToCloud and cloudInfo are set independently; cloudInfo keeps its value whatever
	 * copyToCloud says.
	 */
	private boolean copyToCloud;
	private ArchiveCloudDestInfo cloudInfo;
	private String destUserName;
	/**
	 * destPassword carries NotPrintAttribute while destUserName does not.
	 */
	@NotPrintAttribute
	private String destPassword;
	private int exportInterval;
	private int keepRecoveryPoints;
	private int compressionLevel;
	private int encryptionAlgorithm;
	/**
	 * encryptionKey is annotated like destPassword, but encryptionAlgorithm is not. Nothing here
	 * checks that a key is set when an algorithm is chosen.
	 */
	@NotPrintAttribute
	private String encryptionKey;
	private AdvanceSchedule schedule;

	public boolean isEnableScheduledExport() {
		return enableScheduledExport;
	}
	public void setEnableScheduledExport(boolean enableScheduledExport) {
		this.enableScheduledExport = enableScheduledExport;
	}
	public String getPlanGlobalUUID() {
		return planGlobalUUID;
	}
	public void setPlanGlobalUUID(String planGlobalUUID) {
		this.planGlobalUUID = planGlobalUUID;
	}
	public String getPlanUUID() {
		return planUUID;
	}
	public void setPlanUUID(String planUUID) {
		this.planUUID = planUUID;
	}
	public String getVmInstanceUUID() {
		return vmInstanceUUID;
	}
	public void setVmInstanceUUID(String vmInstanceUUID) {
		this.vmInstanceUUID = vmInstanceUUID;
	}
	public boolean isCopyToCloud() {
		return copyToCloud;
	}
	public void setCopyToCloud(boolean copyToCloud) {
		this.copyToCloud = copyToCloud;
	}
	/**
	 * XmlAnyElement lets this property be held as an arbitrary element, and the adapter converts
	 * that element to an ArchiveCloudDestInfo and back, so the stored XML shape is whatever
	 * CloudConfigXMLParser produces.
	 */
	@XmlAnyElement
	@XmlJavaTypeAdapter(CloudInfoAdapter.class)
	public ArchiveCloudDestInfo getCloudInfo() {
		return cloudInfo;
	}
	public void setCloudInfo(ArchiveCloudDestInfo cloudInfo) {
		this.cloudInfo = cloudInfo;
	}
	public String getDestUserName() {
		return destUserName;
	}
	public void setDestUserName(String destUserName) {
		this.destUserName = destUserName;
	}
	public String getDestPassword() {
		return destPassword;
	}
	public void setDestPassword(String destPassword) {
		this.destPassword = destPassword;
	}
	public int getExportInterval() {
		return exportInterval;
	}
	public void setExportInterval(int exportInterval) {
		this.exportInterval = exportInterval;
	}
	public int getKeepRecoveryPoints() {
		return keepRecoveryPoints;
	}
	public void setKeepRecoveryPoints(int keepRecoveryPoints) {
		this.keepRecoveryPoints = keepRecoveryPoints;
	}
	public int getCompressionLevel() {
		return compressionLevel;
	}
	public void setCompressionLevel(int compressionLevel) {
		this.compressionLevel = compressionLevel;
	}
	public int getEncryptionAlgorithm() {
		return encryptionAlgorithm;
	}
	public void setEncryptionAlgorithm(int encryptionAlgorithm) {
		this.encryptionAlgorithm = encryptionAlgorithm;
	}
	public String getEncryptionKey() {
		return encryptionKey;
	}
	public void setEncryptionKey(String encryptionKey) {
		this.encryptionKey = encryptionKey;
	}
	public AdvanceSchedule getSchedule() {
		return schedule;
	}
	public void setSchedule(AdvanceSchedule schedule) {
		this.schedule = schedule;
	}

	/**
	 * The cloud destination is kept in the settings file as CloudConfigXMLParser writes and
	 * reads it (a cloudInfo element).
	 */
	public static class CloudInfoAdapter extends XmlAdapter<Element, ArchiveCloudDestInfo> {
		/**
		 * Builds an empty DOM document, has CloudConfigXMLParser.saveXml write the cloud info
		 * under a throwaway root, and returns the root's first child. Only the first node saveXml
		 * appends is kept, and if it appends nothing, getFirstChild yields null.
		 */
		@Override
		public Element marshal(ArchiveCloudDestInfo cloudInfo) throws Exception {
			// A new DocumentBuilderFactory and builder are created on every call; nothing is
			// cached between calls.
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			// The root element only gives saveXml a parent to write into; it is never returned.
			Element root = doc.createElement("root");
			CloudConfigXMLParser.saveXml(cloudInfo, doc, root);
			return (Element) root.getFirstChild();
		}

		@Override
		public ArchiveCloudDestInfo unmarshal(Element element) throws Exception {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			// importNode with deep set to true copies the element and all its descendants into the
			// new document. A node owned by one document cannot be appended to another without
			// this step.
			doc.appendChild(doc.importNode(element, true));
			return CloudConfigXMLParser.loadXml(doc);
		}
	}
}
