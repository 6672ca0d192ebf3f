package com.ca.arcflash.webservice;

/**
 * A client of another agent's web service (such as the monitor server of a virtual standby
 * node): its services, and how long a request may take (0 for no limit).
 */
public class WebServiceClientProxy {
	private final IFlashServiceV2 serviceV2;
	private final IFlashService_R16_5 flashServiceR16_5;
	private int requestTimeout;

	public WebServiceClientProxy(IFlashServiceV2 serviceV2, IFlashService_R16_5 flashServiceR16_5) {
		this.serviceV2 = serviceV2;
		this.flashServiceR16_5 = flashServiceR16_5;
	}

	public IFlashServiceV2 getServiceV2() {
		return serviceV2;
	}

	public IFlashService_R16_5 getFlashServiceR16_5() {
		return flashServiceR16_5;
	}

	public int getRequestTimeout() {
		return requestTimeout;
	}

	public void setRequestTimeout(int requestTimeout) {
		this.requestTimeout = requestTimeout;
	}
}
