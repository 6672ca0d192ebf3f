/*
 * Builds clients for a Linux imaging web service and proves each one with a login-key check before
 * returning it. For a job argument, it first tries the host that last worked for that host name,
 * and on a connect, transport or unknown-host failure it moves through the argument's IP list in
 * order. Other failures, or running out of entries, rethrow the exception.
 */
package com.ca.arcflash.webservice.linux;

import com.ca.arcflash.webservice.data.job.rps.BaseJobArgWithSourceInfo;
import com.ca.arcserve.linuximaging.webservice.ILinuximagingService;
import com.ca.arcserve.linuximaging.webservice.client.BaseWebServiceClientProxy;
import com.ca.arcserve.linuximaging.webservice.client.BaseWebServiceFactory;
import com.ca.arcserve.linuximaging.webservice.client.IWebServiceFactory;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Hashtable;

import javax.xml.ws.WebServiceException;

import org.apache.log4j.Logger;

public class LinuxWebServiceDelegate {
	private  static final Logger logger = Logger.getLogger(LinuxWebServiceDelegate.class);
	/**
	 * Maps a host name to the host that last passed validation; Hashtable synchronizes each call,
	 * and the map is shared by all threads.
	 */
	private static Hashtable <String, String> connectHostCache = new Hashtable <String, String> ();
	public BaseWebServiceClientProxy proxy = null;
	ILinuximagingService service = null;

	public static LinuxWebServiceDelegate getNewDelegate(String protocol, String hostname, int port) {        
		return new LinuxWebServiceDelegate(protocol, hostname, port);       
	}

	public static LinuxWebServiceDelegate getNewDelegate(BaseJobArgWithSourceInfo arg) {

		String hostName = arg.getLocalD2DName();		
		String protocol = arg.getLocalD2DProtocol();
		String connectHost = null;
		if(connectHostCache.get(hostName) == null){
			connectHost = hostName;
		}else{
			connectHost = connectHostCache.get(hostName);
			// When a cached host is used, the original name is pushed onto the front of the
			// caller's list so it becomes the next try if the cached host fails. Each such call
			// adds it again.
			arg.getIpList().add(0, hostName);
		}

		int port = arg.getLocalD2DPort();

		int i = 0;
		while (true) {
			try {

				LinuxWebServiceDelegate delegate = new LinuxWebServiceDelegate(protocol, connectHost, port);
				// Only an exception from this call starts a retry; its return value is not
				// checked, and the cache is updated only after it returns.
				delegate.validateByKey(arg.getD2dLoginUUID());
				connectHostCache.put(hostName, connectHost);
				return delegate;
			} catch (Exception e) {
				// The cause is unwrapped one level, so a WebServiceException from the constructor
				// that wraps a ConnectException also counts as a connection failure.
				Throwable t = e.getCause() == null ? e: e.getCause();
				if (t instanceof java.net.ConnectException 
						|| t instanceof com.sun.xml.ws.client.ClientTransportException 
						|| t instanceof UnknownHostException) {
					// With three entries in the list, at most four hosts are tried: the first host
					// and then each entry once.
					if(i < arg.getIpList().size()){
						logger.warn("Connect to linux : "+hostName+" - "+ connectHost+" failed. Try to connect with "+arg.getIpList().get(i));
						connectHost = arg.getIpList().get(i);
						i = i +1;
						continue;
					}else{
						throw e;
					}											
				}			
				throw e;
			}
		}
	}

	private LinuxWebServiceDelegate(String protocol, String hostname, int port) {
		IWebServiceFactory factory = new BaseWebServiceFactory();
		proxy = factory.getLinuxImagingWebServiceWithLocalWSDL(protocol, hostname, port);
		if (proxy == null) {
			logger.error("Failed to get the D2D service client, return");
			throw new WebServiceException("Failed to get client", new ConnectException());            
		}  
		service = (ILinuximagingService) proxy.getService();  
	}

	public String validateUser(String user, String password) {
		return service.validateUser(user, password);
	}

	public int validateByKey(String key) {
		return service.validateByKey(key);
	}

	public int launchHbbuArArJob(String destSharePath){
		return service.launchHbbuArJob(destSharePath);
	}
}
