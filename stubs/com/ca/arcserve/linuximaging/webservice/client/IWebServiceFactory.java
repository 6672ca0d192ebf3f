package com.ca.arcserve.linuximaging.webservice.client;

/**
 * Stand-in for the client factory interface of the Linux backup server's client library.
 */
public interface IWebServiceFactory {
	BaseWebServiceClientProxy getLinuxImagingWebServiceWithLocalWSDL(String protocol, String host, int port);
}
