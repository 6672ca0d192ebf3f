/*
 * Describes a cloud destination: vendor and sub-vendor type codes, a URL, credentials, the bucket
 * name in plain and encoded form with its region, optional proxy settings with their own
 * credentials, and a numeric flag. Only the two password fields carry NotPrintAttribute. All
 * members are stored as given, and nothing here validates them.
 */
package com.ca.arcflash.webservice.data.archive;

import com.ca.arcflash.common.NotPrintAttribute;

/**
 * A cloud destination: vendor, bucket and credentials.
 */
public class ArchiveCloudDestInfo {
	/**
	 * The vendor type, sub-vendor type and proxy port are boxed Long values, so they can be null,
	 * and unboxing a null one into a long throws NullPointerException.
	 */
	private Long cloudVendorType;
	private Long cloudSubVendorType;
	private String cloudVendorURL;
	private String cloudVendorUserName;
	/**
	 * Both password fields carry NotPrintAttribute, while the user names, URL and bucket fields do
	 * not.
	 */
	@NotPrintAttribute
	private String cloudVendorPassword;
	private String cloudBucketName;
	/**
	 * This is a separate field, and setting cloudBucketName does not update it.
	 */
	private String encodedCloudBucketName;
	private String cloudBucketRegionName;
	private boolean cloudUseProxy;
	private String cloudProxyServerName;
	/**
	 * This port may be null even when cloudUseProxy is true, because the flag and the port are set
	 * independently.
	 */
	private Long cloudProxyPort;
	private boolean cloudProxyRequireAuth;
	private String cloudProxyUserName;
	@NotPrintAttribute
	private String cloudProxyPassword;
	/**
	 * This is a primitive long, so it defaults to 0 rather than null.
	 */
	private long rRSFlag;

	/**
	 * Most accessor names keep the field's lower-case first letter after get, set or is. JavaBeans
	 * decapitalization still maps both getcloudVendorType and getCloudVendorType to the property
	 * cloudVendorType.
	 */
	public Long getcloudVendorType() {
		return cloudVendorType;
	}
	public void setcloudVendorType(Long cloudVendorType) {
		this.cloudVendorType = cloudVendorType;
	}
	public Long getCloudSubVendorType() {
		return cloudSubVendorType;
	}
	public void setCloudSubVendorType(Long cloudSubVendorType) {
		this.cloudSubVendorType = cloudSubVendorType;
	}
	public String getcloudVendorURL() {
		return cloudVendorURL;
	}
	public void setcloudVendorURL(String cloudVendorURL) {
		this.cloudVendorURL = cloudVendorURL;
	}
	public String getcloudVendorUserName() {
		return cloudVendorUserName;
	}
	public void setcloudVendorUserName(String cloudVendorUserName) {
		this.cloudVendorUserName = cloudVendorUserName;
	}
	public String getcloudVendorPassword() {
		return cloudVendorPassword;
	}
	public void setcloudVendorPassword(String cloudVendorPassword) {
		this.cloudVendorPassword = cloudVendorPassword;
	}
	public String getcloudBucketName() {
		return cloudBucketName;
	}
	public void setcloudBucketName(String cloudBucketName) {
		this.cloudBucketName = cloudBucketName;
	}
	public String getEncodedCloudBucketName() {
		return encodedCloudBucketName;
	}
	public void setEncodedCloudBucketName(String encodedCloudBucketName) {
		this.encodedCloudBucketName = encodedCloudBucketName;
	}
	public String getcloudBucketRegionName() {
		return cloudBucketRegionName;
	}
	public void setcloudBucketRegionName(String cloudBucketRegionName) {
		this.cloudBucketRegionName = cloudBucketRegionName;
	}
	/**
	 * The is prefix is used because the field is a primitive boolean, as JavaBeans allows.
	 */
	public boolean iscloudUseProxy() {
		return cloudUseProxy;
	}
	public void setcloudUseProxy(boolean cloudUseProxy) {
		this.cloudUseProxy = cloudUseProxy;
	}
	public String getcloudProxyServerName() {
		return cloudProxyServerName;
	}
	public void setcloudProxyServerName(String cloudProxyServerName) {
		this.cloudProxyServerName = cloudProxyServerName;
	}
	public Long getcloudProxyPort() {
		return cloudProxyPort;
	}
	public void setcloudProxyPort(Long cloudProxyPort) {
		this.cloudProxyPort = cloudProxyPort;
	}
	public boolean iscloudProxyRequireAuth() {
		return cloudProxyRequireAuth;
	}
	public void setcloudProxyRequireAuth(boolean cloudProxyRequireAuth) {
		this.cloudProxyRequireAuth = cloudProxyRequireAuth;
	}
	public String getcloudProxyUserName() {
		return cloudProxyUserName;
	}
	public void setcloudProxyUserName(String cloudProxyUserName) {
		this.cloudProxyUserName = cloudProxyUserName;
	}
	public String getcloudProxyPassword() {
		return cloudProxyPassword;
	}
	public void setcloudProxyPassword(String cloudProxyPassword) {
		this.cloudProxyPassword = cloudProxyPassword;
	}
	/**
	 * Because the first two letters of RRSFlag are upper case, JavaBeans decapitalization leaves
	 * it as RRSFlag, so the bean property is RRSFlag while the field is rRSFlag.
	 */
	public long getRRSFlag() {
		return rRSFlag;
	}
	public void setRRSFlag(long rRSFlag) {
		this.rRSFlag = rRSFlag;
	}
}
