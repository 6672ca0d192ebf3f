/*
 * String constants naming machine types, one for physical machines and the rest for hypervisors
 * and cloud platforms.
 */
package com.ca.arcflash.ha.event;

public class VCMVMType {

	public static final String Physical = "Physical";
	public static final String VMware = "VMware";
	public static final String VirtualCenter = "VirtualCenter";
	public static final String HyperV = "HyperV";
	public static final String AmazonEC2 = "AmazonEC2";
	public static final String MSAzure = "MSAzure";
	
}
