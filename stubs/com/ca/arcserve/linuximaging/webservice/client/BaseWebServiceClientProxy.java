package com.ca.arcserve.linuximaging.webservice.client;

/**
 * Stand-in for a web-service client of a Linux backup server.
 */
public class BaseWebServiceClientProxy {
	private final Object service;

	BaseWebServiceClientProxy(Object service) {
		this.service = service;
	}

	public Object getService() {
		return service;
	}
}
