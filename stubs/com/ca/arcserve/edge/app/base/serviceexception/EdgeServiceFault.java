package com.ca.arcserve.edge.app.base.serviceexception;

/**
 * Stand-in for the management console's service fault: a call the console refused.
 */
public class EdgeServiceFault extends Exception {
	private static final long serialVersionUID = 1L;

	public EdgeServiceFault(String message) {
		super(message);
	}
}
