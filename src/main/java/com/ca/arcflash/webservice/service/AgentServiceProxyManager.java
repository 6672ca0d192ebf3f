/*
 * Caches web service client proxies for agent hosts, keyed by protocol, host and port, and returns
 * a client whose credentials have just been checked. getAgentServiceClient reuses a cached client
 * after validating the user again, and falls back to getNewClient when there is no cached client
 * or validation fails. getNewClient builds a proxy through WebServiceFactory, validates it by
 * password or else by login UUID, and only then stores it in the shared static map.
 */
package com.ca.arcflash.webservice.service;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.WebServiceClientProxy;
import com.ca.arcflash.webservice.WebServiceFactory;
import com.ca.arcflash.webservice.util.ServiceUtils;
import com.ca.arcflash.webservice.util.WebServiceMessages;

import java.util.Hashtable;
import java.util.Map;

import javax.xml.ws.WebServiceException;

import org.apache.log4j.Logger;

public class AgentServiceProxyManager
{
	/**
	 * Shared by all callers. Hashtable synchronizes each get and put on its own, but a lookup
	 * followed by creating a client is not one atomic step.
	 */
	private static Map<String, WebServiceClientProxy> clients =
		new Hashtable<String, WebServiceClientProxy>();
	
	private static final Logger logger = Logger.getLogger(AgentServiceProxyManager.class);
	public AgentServiceProxyManager()
	{		
	}
	
	public static WebServiceClientProxy getAgentServiceClient(
			String hostName,
			String userName,
			String password,
			int port,
			String protocol,
			String loginUUID) throws ServiceException
	{
		WebServiceClientProxy client = null;
		client = clients.get(getKey(hostName,protocol,port));
		
		if (client == null)
		{
			client = getNewClient(hostName, userName, password, port,protocol,loginUUID);
		}
		else
		{
            try
            {
                // Validation also serves as a liveness check on the cached proxy: a
                // WebServiceException means the connection or the password failed.
                client.getServiceV2().validateUser(userName, password, "");
            }
            catch (WebServiceException e1)
            {
            	logger.warn(" validate user failed: "+e1.getMessage());
                //try again if validate returned communication failure error
                if(StringUtil.isEmptyOrNull(loginUUID))
                {
                	client = getNewClient(hostName, userName, password, port,protocol,loginUUID);
                }
                else
                {
                    try
                    {
                        // If UUID validation also throws, the cached client is replaced by a new
                        // one.
                        client.getServiceV2().validateUserByUUID(loginUUID);
                    }
                    catch (Exception e)
                    {
                        client = getNewClient(hostName, userName, password, port,protocol,loginUUID);
                    }
                }
            } catch (Exception e1){
                // Any failure other than a WebServiceException also discards the cached client.
                client = getNewClient(hostName, userName, password, port,protocol,loginUUID);
            }
		}	
		return client;
	}
	
	private static WebServiceClientProxy getNewClient(
			String hostName,
			String userName,
			String password,
			int port,
			String protocol,
			String loginUUID
			) throws ServiceException
	{
		logger.debug("get new client for "+hostName+" protocol is "+protocol+" port is "+port);
		WebServiceClientProxy client = null;
		try
		{
			client = WebServiceFactory.getFlassService(
					protocol,
			        hostName,
			        port,
			        "IFlashService_R16_5",
			        0,
			        0);
		}
		catch (WebServiceException wseEx)
		{
			logger.error("get new client for "+hostName+" protocol is "+protocol+" port is "+port+" failed", wseEx);
			// The helper sees the failure first, before the generic cannot-connect
			// ServiceException is thrown.
			ServiceUtils.processWebServiceException(wseEx, hostName);
			// Cannot connect to server for the given host
			throw new ServiceException(
					WebServiceMessages.getResource("cannotConnectService", new Object[]{hostName}),
					FlashServiceErrorCode.Common_CantConnectHost);
		}
        catch(Throwable t)
        {
            logger.error("get new client for "+hostName+" protocol is "+protocol+" port is "+port+" failed", t);   
            // Other failures are wrapped in an unchecked WebServiceException, so callers get them
            // outside the declared ServiceException.
            throw new WebServiceException("Failed to get webservice client",t);
        }
        try
        {
            client.getServiceV2().validateUser(userName, password, "");
        }
        catch (WebServiceException e)
        {
            if(StringUtil.isEmptyOrNull(loginUUID))
            {
                logger.error(" validate user failed: "+e.getMessage());
                throw new ServiceException(
                        WebServiceMessages.getResource("cannotConnectService", new Object[]{hostName}),
                        FlashServiceErrorCode.Common_CantConnectHost);
            }
            // This is the fallback check. If it throws, the exception propagates and the client is
            // never cached.
            client.getServiceV2().validateUserByUUID(loginUUID);
        }
		// A client is cached only after validation succeeds, and it replaces any older entry under
		// the same key.
		clients.put(getKey(hostName,protocol,port), client);
		logger.debug("get new webservice client for " + hostName);
		return client;
	}
	
	private static String getKey(String hostName, String protocol, int port)
	{
		// A colon is appended only when missing, so "http" and "http:" give the same key, e.g.
		// "http:" + "host" + ":" + 8014 gives "http:host:8014". A null protocol is appended as the
		// text "null".
		if (protocol != null)
		{
			if (!protocol.endsWith(":"))
			{
				protocol += ":";
			}
		}
		StringBuffer sb = new StringBuffer();
		sb.append(protocol);
		sb.append(hostName);
		sb.append(":");
		sb.append(port);
		return sb.toString();
	}
}
