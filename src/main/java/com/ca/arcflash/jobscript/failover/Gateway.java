package com.ca.arcflash.jobscript.failover;

/**
 * A default gateway of a network adapter and its metric.
 */
public class Gateway {
	private String gatewayAddress;
	/**
	 * An int, 0 until set. The address is text and is not checked here.
	 */
	private int gatewayMetric;

	public String getGatewayAddress() {
		return gatewayAddress;
	}
	public void setGatewayAddress(String gatewayAddress) {
		this.gatewayAddress = gatewayAddress;
	}
	public int getGatewayMetric() {
		return gatewayMetric;
	}
	public void setGatewayMetric(int gatewayMetric) {
		this.gatewayMetric = gatewayMetric;
	}
}
