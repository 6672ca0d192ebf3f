/*
 * Writes an ArchiveCloudDestInfo into a DOM document as a cloudInfo element and reads one back.
 * saveXml stores each setting as a child element and encrypts the vendor and proxy passwords
 * through the native facade. It puts the proxy flags as attributes of a Proxy element that holds
 * the server, port and credentials. loadXml walks every element under the first cloudInfo and
 * decrypts the passwords. Both sides use this class's tag-name constants, so a name changed for
 * one is changed for both.
 */
package com.ca.arcflash.webservice.util;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.webservice.data.archive.ArchiveCloudDestInfo;
import com.ca.arcflash.webservice.service.CommonService;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CloudConfigXMLParser{
	private static final String CLOUD_XML_TAG = "cloudInfo";
	private static final String CLOUD_VENDOR_TYPE = "cloudVendorType"; 
	private static final String CLOUD_SUB_VENDOR_TYPE = "cloudSubVendorType"; 
	private static final String CLOUD_VENDOR_URL = "cloudVendorURL";
	private static final String CLOUD_VENDOR_USER_NAME = "cloudVendorUserName";
	private static final String CLOUD_VENDOR_PASSWORD = "cloudVendorPassword";
	private static final String RSS_FLAG = "rssFlag";
	private static final String CLOUD_BUCKET_NAME = "cloudBucketName";
	private static final String CLOUD_ENCODED_BUCKET_NAME = "cloudEncodedBucketName";
	private static final String CLOUD_BUCKET_REGION_NAME = "cloudBucketRegionName";
	private static final String PROXY = "Proxy";
	private static final String CLOUD_USE_PROXY = "cloudUseProxy";
	private static final String CLOUD_PROXY_REQUIRE_AUTH = "cloudProxyRequireAuth";
	private static final String CLOUD_PROXY_SERVER_NAME = "cloudProxyServerName";
	private static final String CLOUD_PROXY_PORT = "cloudProxyPort";
	private static final String CLOUD_PROXY_USER_NAME = "cloudProxyUserName";
	private static final String CLOUD_PROXY_PASSWORD = "cloudProxyPassword";
	
	/**
	 * Appends nothing when cloudConfig is null. Numbers are written as decimal text, booleans as
	 * "true" or "false", and the vendor password always goes through encrypt before it is stored.
	 */
	public static void saveXml(ArchiveCloudDestInfo cloudConfig,Document doc,Element rootElement){
		
		// Save the cloud info if available
		
		if( cloudConfig == null)
		{
			return;
		}
		
		Element DestElement = doc.createElement(CLOUD_XML_TAG);
		
		//Cloud Vendor Type
		Element cloudVendorType = doc.createElement(CLOUD_VENDOR_TYPE);
		cloudVendorType.setTextContent( Long.toString(cloudConfig.getcloudVendorType()));
		DestElement.appendChild(cloudVendorType);
				
		//Cloud Sub Vendor Type
		Element cloudSubVendorType = doc.createElement(CLOUD_SUB_VENDOR_TYPE);
		cloudSubVendorType.setTextContent(Long.toString(cloudConfig.getCloudSubVendorType()));
		DestElement.appendChild(cloudSubVendorType);
		
		//Cloud Vendor URL
		Element cloudVendorURL = doc.createElement(CLOUD_VENDOR_URL);
		cloudVendorURL.setTextContent(cloudConfig.getcloudVendorURL());
		DestElement.appendChild(cloudVendorURL);

		// Cloud Vendor User Name
		Element cloudVendorUsername = doc.createElement(CLOUD_VENDOR_USER_NAME);
		cloudVendorUsername.setTextContent(cloudConfig.getcloudVendorUserName());
		DestElement.appendChild(cloudVendorUsername);

		// Cloud Vendor Password
		Element cloudVendorPassword = doc.createElement(CLOUD_VENDOR_PASSWORD);
		cloudVendorPassword.setTextContent(CommonService.getInstance().getNativeFacade().encrypt(cloudConfig.getcloudVendorPassword()));
		DestElement.appendChild(cloudVendorPassword);

		// RRS Flag
		Element RrsFlag = doc.createElement(RSS_FLAG);
		RrsFlag.setTextContent(String.valueOf(cloudConfig.getRRSFlag()) );				
		DestElement.appendChild(RrsFlag);

		// Archive Cloud Bucket Name
		Element bucketName = doc.createElement(CLOUD_BUCKET_NAME);
		bucketName.setTextContent(cloudConfig.getcloudBucketName());
		DestElement.appendChild(bucketName);
		
		// Archive Cloud encoded Bucket Name
		Element encodedBucketName = doc.createElement(CLOUD_ENCODED_BUCKET_NAME);
		// When the encoded bucket name is null or empty, the plain bucket name is written in its
		// place, so loadXml then reads the plain name as the encoded name.
		if(cloudConfig.getEncodedCloudBucketName() != null && cloudConfig.getEncodedCloudBucketName().length()>0)
			encodedBucketName.setTextContent(cloudConfig.getEncodedCloudBucketName());
		else
			encodedBucketName.setTextContent(cloudConfig.getcloudBucketName());
		DestElement.appendChild(encodedBucketName);

		//Cloud Bucket Region Name
		Element cloudBucketRegionName = doc.createElement(CLOUD_BUCKET_REGION_NAME);
		cloudBucketRegionName.setTextContent(cloudConfig.getcloudBucketRegionName());
		DestElement.appendChild(cloudBucketRegionName);

		// Proxy attributes
		Element ProxyDetail = doc.createElement(PROXY);
		// Both flags are written even when no proxy is used; loadXml reads them back from these
		// attributes.
		ProxyDetail.setAttribute(CLOUD_USE_PROXY,Boolean.toString(cloudConfig.iscloudUseProxy()));
		ProxyDetail.setAttribute(CLOUD_PROXY_REQUIRE_AUTH,Boolean.toString(cloudConfig.iscloudProxyRequireAuth()));

		// Server and port are written only when the proxy is used, and the user name and encrypted
		// password only when authentication is also required; on load, absent elements leave those
		// fields unset.
		if(cloudConfig.iscloudUseProxy() == true){
			Element ProxyServerName = doc.createElement(CLOUD_PROXY_SERVER_NAME);
			ProxyServerName.setTextContent(cloudConfig.getcloudProxyServerName());
			ProxyDetail.appendChild(ProxyServerName);

			Element ProxyPort = doc.createElement(CLOUD_PROXY_PORT);
			ProxyPort.setTextContent(Long.toString(cloudConfig.getcloudProxyPort()));
			ProxyDetail.appendChild(ProxyPort);
			
			if(cloudConfig.iscloudProxyRequireAuth() == true){
				Element ProxyUserName = doc.createElement(CLOUD_PROXY_USER_NAME);
				ProxyUserName.setTextContent(cloudConfig.getcloudProxyUserName());
				ProxyDetail.appendChild(ProxyUserName);
			
				Element ProxyPassword = doc.createElement(CLOUD_PROXY_PASSWORD);
				ProxyPassword.setTextContent(CommonService.getInstance().getNativeFacade().encrypt(cloudConfig.getcloudProxyPassword()));
				ProxyDetail.appendChild(ProxyPassword);

			}
		}
		DestElement.appendChild(ProxyDetail);
		// The element goes under rootElement rather than the document root; loadXml finds it
		// through getElementsByTagName wherever it sits.
		rootElement.appendChild(DestElement);
	}
	
	/**
	 * Reads only the first cloudInfo element and returns null when there is none. Tags it does not
	 * recognise match no case and are skipped.
	 */
	public static ArchiveCloudDestInfo loadXml(Document doc) throws Exception{
		// Stays null when the document has no cloudInfo element.
		ArchiveCloudDestInfo cloudInfo = null;
		
		NodeList cloudInfoNodeList = doc.getElementsByTagName(CLOUD_XML_TAG);
		if(cloudInfoNodeList.getLength() > 0){
			cloudInfo = new ArchiveCloudDestInfo();
			Node node = cloudInfoNodeList.item(0); 
			// "*" returns all descendant elements in document order, so for a tag that appears
			// twice the later value wins.
			NodeList childNodes = ((Element) node).getElementsByTagName("*");
			for (int i = 0; i < childNodes.getLength(); i++) {
				final Node item = childNodes.item(i);
				
				// All elements under cloudInfo are read, so the proxy server, port and credential
				// elements that saveXml nests under Proxy are found too.
				switch(item.getNodeName()){
					case CLOUD_VENDOR_TYPE :
						// Long.valueOf throws NumberFormatException on empty or non-numeric text,
						// and it propagates out of loadXml; the same holds for the sub vendor type
						// and the proxy port.
						cloudInfo.setcloudVendorType(Long.valueOf(item.getTextContent()));
						break;
					case CLOUD_SUB_VENDOR_TYPE :
						cloudInfo.setCloudSubVendorType(Long.valueOf(item.getTextContent()));
						break;
					case CLOUD_VENDOR_URL :
						cloudInfo.setcloudVendorURL(item.getTextContent());
						break;
					case CLOUD_VENDOR_USER_NAME :
						cloudInfo.setcloudVendorUserName(item.getTextContent());
						break;
					case CLOUD_VENDOR_PASSWORD :
						// Empty or null text gives a null password without calling decrypt; the
						// proxy password is handled the same way.
						cloudInfo.setcloudVendorPassword(StringUtil.isEmptyOrNull(item.getTextContent())? null : CommonService.getInstance().getNativeFacade().decrypt(item.getTextContent()));
						break;
					case RSS_FLAG :
						// An empty RRS flag reads as 0.
						cloudInfo.setRRSFlag(StringUtil.isEmptyOrNull(item.getTextContent())? 0 : Long.valueOf(item.getTextContent()));
						break;
					case CLOUD_BUCKET_NAME :
						cloudInfo.setcloudBucketName(item.getTextContent());
					    break;
					case CLOUD_ENCODED_BUCKET_NAME :
					    cloudInfo.setEncodedCloudBucketName(item.getTextContent());
					    break;
					case CLOUD_BUCKET_REGION_NAME :
						cloudInfo.setcloudBucketRegionName(item.getTextContent());
						break;
					case PROXY :
						// Both flags come from the Proxy element's attributes. An empty value
						// reads as false, and Boolean.valueOf maps any text other than "true", in
						// any letter case, to false.
						Node useProxy = item.getAttributes().getNamedItem(CLOUD_USE_PROXY);
						cloudInfo.setcloudUseProxy(StringUtil.isEmptyOrNull(useProxy.getTextContent())? false : Boolean.valueOf(useProxy.getTextContent()));
						Node authReq = item.getAttributes().getNamedItem(CLOUD_PROXY_REQUIRE_AUTH);
						cloudInfo.setcloudProxyRequireAuth(StringUtil.isEmptyOrNull(authReq.getTextContent())? false : Boolean.valueOf(authReq.getTextContent()));
						break;
					case CLOUD_PROXY_SERVER_NAME :
						cloudInfo.setcloudProxyServerName(item.getTextContent());
						break;
					case CLOUD_PROXY_PORT :
						cloudInfo.setcloudProxyPort(Long.valueOf(item.getTextContent()));
						break;
					case CLOUD_PROXY_USER_NAME :
						cloudInfo.setcloudProxyUserName(item.getTextContent());
						break;
					case CLOUD_PROXY_PASSWORD :
						cloudInfo.setcloudProxyPassword(StringUtil.isEmptyOrNull(item.getTextContent())? null : CommonService.getInstance().getNativeFacade().decrypt(item.getTextContent()));
						break;
	        		}
                    }
                    return cloudInfo;
		}

	return cloudInfo;
	}

}
