/*
 * Holds every setting of one replication job and marshals to XML with JAXB under the root element
 * HyperVReplicateParams. JAXB reaches it through its public getter and setter pairs, since none of
 * the fields is public. Besides job identity, protocol, destination, credentials, throttling, wire
 * options and a smart-copy session range, it nests a list of SourceItemModel entries and optional
 * VMware and cloud blocks. main builds a small sample and marshals it to standard output.
 */
package com.ca.arcflash.webservice.jni;

import java.util.ArrayList;

import javax.xml.bind.JAXB;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="HyperVReplicateParams")
public class HyperVRepParameterModel {
	
	/**
	 * Values for ulProtocol, in the order noted on that field.
	 */
	public static final long HAJS_PROTOCOL_SHAREFOLEDR = 1;
	public static final long HAJS_PROTOCOL_SOCKET		= 2;
	public static final long HAJS_PROTOCOL_TRANSPORT	= 3;
	
	/**
	 * These fields have package access and no annotations, so only their accessors appear in the
	 * XML.
	 */
	long ulJobType;
	String pwszJobID;
	/**
	 * A numeric job ID kept apart from the string pwszJobID; neither is derived from the other.
	 */
	long jobID;
	long ulProtocol; 	//1=local share, 2=socket,3=d2d transport
	String pwszLocalUsername;
	String pwszLocalPassword;
	String pwszProductNode;
	String pwszDesHostName;
	String pwszDesPort;
	String pwszDesFolder;
	String pwszUserName;
	String pwszPassword;
	/**
	 * Not derived from pSrcItemList: setting the list leaves this count as it was, so callers set
	 * both.
	 */
	long ulSrcItemCnt;
	ArrayList<SourceItemModel> pSrcItemList;
	long ulDesVHDFormat;
	long ulThrottling;
	long ulCtlFlag;
	/**
	 * These wire and overwrite switches are false when never set.
	 */
	boolean bCompressOnWire;
	boolean bEncryptOnWire;
	boolean bOverwriteExist;
	String pwszCryptPassword;
	boolean bSmartCopy;
	/**
	 * With ulScSessEnd this gives the smart-copy session range; both are stored as given, and this
	 * class checks no order between them.
	 */
	long ulScSessBegin;
	long ulScSessEnd;
	
	/**
	 * Kept beside pwszDesFolder; this class sets neither from the other.
	 */
	private String	pwszOldDesFolder;
	private String	afGuid;
	/**
	 * Defaults to 0; its accessors drop the ul prefix, so the XML property is backupDescType.
	 */
	private long		ulBackupDescType = 0;
	/**
	 * An int, unlike the long codes above, and 0 until set.
	 */
	private int 		ulReplicaConvType;
	private VMwareRepParameterModel vmwareRepModel;
	private CloudRepParameterModel cloudRepModel;
	/**
	 * Null proxy strings are left out of the XML, while the int port is always written.
	 */
	private String proxyServerName;
	/**
	 * An int that defaults to 0, while the destination port pwszDesPort is a String.
	 */
	private int proxyServerPort;
	private String proxyUserName;
	private String proxyPassword;
	private String policyGUID;
	
	public void setUlJobType(long ulJobType) {
		this.ulJobType = ulJobType;
	}
	public void setPwszJobID(String pwszJobID) {
		this.pwszJobID = pwszJobID;
	}
	public void setUlProtocol(long ulProtocol) {
		this.ulProtocol = ulProtocol;
	}
	public void setPwszLocalUsername(String pwszLocalUsername) {
		this.pwszLocalUsername = pwszLocalUsername;
	}
	public void setPwszLocalPassword(String pwszLocalPassword) {
		this.pwszLocalPassword = pwszLocalPassword;
	}
	public void setPwszProductNode(String pwszProductNode) {
		this.pwszProductNode = pwszProductNode;
	}
	public void setPwszDesHostName(String pwszDesHostName) {
		this.pwszDesHostName = pwszDesHostName;
	}
	public void setPwszDesPort(String pwszDesPort) {
		this.pwszDesPort = pwszDesPort;
	}
	public void setPwszDesFolder(String pwszDesFolder) {
		this.pwszDesFolder = pwszDesFolder;
	}
	public void setPwszUserName(String pwszUserName) {
		this.pwszUserName = pwszUserName;
	}
	public void setPwszPassword(String pwszPassword) {
		this.pwszPassword = pwszPassword;
	}
	public void setUlSrcItemCnt(long ulSrcItemCnt) {
		this.ulSrcItemCnt = ulSrcItemCnt;
	}
	/**
	 * Stores the caller's list itself, so later changes to that list show up in the marshalled
	 * output.
	 */
	public void setpSrcItemList(ArrayList<SourceItemModel> pSrcItemList) {
		this.pSrcItemList = pSrcItemList;
	}
	public void setUlDesVHDFormat(long ulDesVHDFormat) {
		this.ulDesVHDFormat = ulDesVHDFormat;
	}
	public void setUlThrottling(long ulThrottling) {
		this.ulThrottling = ulThrottling;
	}
	public void setUlCtlFlag(long ulCtlFlag) {
		this.ulCtlFlag = ulCtlFlag;
	}
	public void setbCompressOnWire(boolean bCompressOnWire) {
		this.bCompressOnWire = bCompressOnWire;
	}
	public void setbEncryptOnWire(boolean bEncryptOnWire) {
		this.bEncryptOnWire = bEncryptOnWire;
	}
	public void setbOverwriteExist(boolean bOverwriteExist) {
		this.bOverwriteExist = bOverwriteExist;
	}
	public void setPwszCryptPassword(String pwszCryptPassword) {
		this.pwszCryptPassword = pwszCryptPassword;
	}
	
	
	
	
	public long getUlJobType() {
		return ulJobType;
	}
	public String getPwszJobID() {
		return pwszJobID;
	}
	public long getUlProtocol() {
		return ulProtocol;
	}
	public String getPwszLocalUsername() {
		return pwszLocalUsername;
	}
	public String getPwszLocalPassword() {
		return pwszLocalPassword;
	}
	public String getPwszProductNode() {
		return pwszProductNode;
	}
	public String getPwszDesHostName() {
		return pwszDesHostName;
	}
	public String getPwszDesPort() {
		return pwszDesPort;
	}
	public String getPwszDesFolder() {
		return pwszDesFolder;
	}
	public String getPwszUserName() {
		return pwszUserName;
	}
	public String getPwszPassword() {
		return pwszPassword;
	}
	public long getUlSrcItemCnt() {
		return ulSrcItemCnt;
	}
	/**
	 * The list marshals inside a SourceItemList element with one SourceItem element per entry; the
	 * annotations sit on the getter because JAXB binds properties here.
	 */
	@XmlElementWrapper(name="SourceItemList")
	@XmlElements(@XmlElement(name="SourceItem", type=SourceItemModel.class))

	public ArrayList<SourceItemModel> getpSrcItemList() {
		return pSrcItemList;
	}
	public long getUlDesVHDFormat() {
		return ulDesVHDFormat;
	}
	public long getUlThrottling() {
		return ulThrottling;
	}
	public long getUlCtlFlag() {
		return ulCtlFlag;
	}
	/**
	 * Boolean properties use the is prefix, which JAXB accepts as the getter that pairs with each
	 * setter.
	 */
	public boolean isbCompressOnWire() {
		return bCompressOnWire;
	}
	public boolean isbEncryptOnWire() {
		return bEncryptOnWire;
	}
	public boolean isbOverwriteExist() {
		return bOverwriteExist;
	}
	public String getPwszCryptPassword() {
		return pwszCryptPassword;
	}
	public int getUlReplicaConvType() {
		return ulReplicaConvType;
	}
	public void setUlReplicaConvType(int ulReplicaConvType) {
		this.ulReplicaConvType = ulReplicaConvType;
	}
	
	/**
	 * The VMware block marshals as ESXProxyParams; when it is null, JAXB writes no such element.
	 */
	@XmlElement(name="ESXProxyParams")
	public VMwareRepParameterModel getVmwareRepModel() {
		return vmwareRepModel;
	}
	public void setVmwareRepModel(VMwareRepParameterModel vmwareRepModel) {
		this.vmwareRepModel = vmwareRepModel;
	}
	public boolean isbSmartCopy() {
		return bSmartCopy;
	}
	public void setbSmartCopy(boolean bSmartCopy) {
		this.bSmartCopy = bSmartCopy;
	}
	public long getUlScSessBegin() {
		return ulScSessBegin;
	}
	public void setUlScSessBegin(long ulScSessBegin) {
		this.ulScSessBegin = ulScSessBegin;
	}
	public long getUlScSessEnd() {
		return ulScSessEnd;
	}
	public void setUlScSessEnd(long ulScSessEnd) {
		this.ulScSessEnd = ulScSessEnd;
	}
	
	public String getPwszOldDesFolder() {
		return pwszOldDesFolder;
	}
	public void setPwszOldDesFolder(String pwszOldDesFolder) {
		this.pwszOldDesFolder = pwszOldDesFolder;
	}
	public String getAfGuid() {
		return afGuid;
	}
	public void setAfGuid(String afGuid) {
		this.afGuid = afGuid;
	}
	public long getBackupDescType() {
		return ulBackupDescType;
	}
	public void setBackupDescType(long ulBackupDescType) {
		this.ulBackupDescType = ulBackupDescType;
	}
	public long getJobID()
	{
		return jobID;
	}
	public void setJobID(long jobID)
	{
		this.jobID = jobID;
	}
	
	/**
	 * Same rule as the VMware block: a null cloud model leaves CloudParams out.
	 */
	@XmlElement(name="CloudParams")
	public CloudRepParameterModel getCloudRepModel() {
		return cloudRepModel;
	}
	public void setCloudRepModel(CloudRepParameterModel cloudRepModel) {
		this.cloudRepModel = cloudRepModel;
	}
	public String getProxyServerName() {
		return proxyServerName;
	}
	public void setProxyServerName(String proxyServerName) {
		this.proxyServerName = proxyServerName;
	}
	public int getProxyServerPort() {
		return proxyServerPort;
	}
	public void setProxyServerPort(int proxyServerPort) {
		this.proxyServerPort = proxyServerPort;
	}
	public String getProxyUserName() {
		return proxyUserName;
	}
	public void setProxyUserName(String proxyUserName) {
		this.proxyUserName = proxyUserName;
	}
	public String getProxyPassword() {
		return proxyPassword;
	}
	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}
	public String getPolicyGUID() {
		return policyGUID;
	}
	public void setPolicyGUID(String policyGUID) {
		this.policyGUID = policyGUID;
	}
	
	/*============================================================================
	* Sample main function for testing
	============================================================================*/
	public static void main(String[] args)
	{
		// Builds one job with a destination, one source item holding three files, and a VMware
		// block, and leaves the cloud block null so CloudParams is absent.
		HyperVRepParameterModel hyperVModel = new HyperVRepParameterModel();
		hyperVModel.setAfGuid("tests");
		hyperVModel.setPwszDesFolder("c:\\");
		hyperVModel.setPwszDesHostName("uuu");
		hyperVModel.setPwszDesPort("8014");
		// Source credentials go on the item, apart from the job-level user name and password
		// fields.
		SourceItemModel sourceItem = new SourceItemModel();
		sourceItem.setPwszSFUsername("admin");
		sourceItem.setPwszSFPassword("1111");
		ArrayList<FileItemModel> files = new ArrayList<FileItemModel>();
		// Each file names a destination folder, a source path and a VMDK URL.
		FileItemModel file = new FileItemModel();
		file.setFileDestination("e:\\");
		file.setFilePath("1.d2d");
		file.setFileVMDKUrl("1.vmdk");
		files.add(file);
		// A fresh FileItemModel for each entry. Reusing file without this would add the same object
		// three times.
		file = new FileItemModel();
		file.setFileDestination("e:\\");
		file.setFilePath("2.d2d");
		file.setFileVMDKUrl("2.vmdk");
		files.add(file);
		file = new FileItemModel();
		file.setFileDestination("e:\\");
		file.setFilePath("3.d2d");
		file.setFileVMDKUrl("3.vmdk");
		files.add(file);
		sourceItem.setFiles(files);
		ArrayList<SourceItemModel> sourceItems = new ArrayList<SourceItemModel>();
		sourceItems.add(sourceItem);
		hyperVModel.setpSrcItemList(sourceItems);
		VMwareRepParameterModel vmwareModel = new VMwareRepParameterModel();
		// The same files list is also set on the source item, so both elements serialize the same
		// three files.
		vmwareModel.setFiles(files);
		vmwareModel.setSnapshotUrl("snapshot-1");
		hyperVModel.setVmwareRepModel(vmwareModel);
		// Writes the whole tree to standard output; ulSrcItemCnt was never set, so it appears as 0
		// even though the list holds one item.
		JAXB.marshal(hyperVModel, System.out);
	}
}
