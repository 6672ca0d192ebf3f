package com.ca.arcserve.edge.app.base.serviceexception;

/**
 * Stand-in for the fault the management console's web service throws.
 */
public class EdgeServiceFault extends Exception {
	private static final long serialVersionUID = 1L;

	public EdgeServiceFault(String message) {
		super(message);
	}
}
