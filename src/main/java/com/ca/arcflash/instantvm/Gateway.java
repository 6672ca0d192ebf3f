package com.ca.arcflash.instantvm;

/**
 * A gateway given to a network adapter of an instant VM.
 */
public class Gateway {
	private String gatewayAddress;
	/**
	 * An unset metric reads as 0; nothing here checks its range.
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
