/*
 * Maps a virtualization type to a new pre-failover command on each call. A type without a case
 * gets null, and a null type throws NullPointerException at the switch.
 */
package com.ca.arcflash.failover;

import com.ca.arcflash.jobscript.failover.VirtualizationType;

public class FailoverCommandFactory {
	
	public static PreFailoverCommand getFailoverCommand(VirtualizationType type) {
		PreFailoverCommand command = null;
		
		switch(type) {
		case HyperV:
			command = new HyperVFailoverCommand();
			break;
		case VMwareESX:
			command = new VMwareESXFailoverCommand();
			break;
		case VMwareVirtualCenter:
			command = new VMwareCenterServerFailoverCommand();
			break;
		case AmazonEC2:
			command = new EC2FailoverCommand();
			break;
		case MSAzure:
			command = new AzureFailoverCommand();
			break;
		default:
			break;
		}
		
		return command;
	}
	
}
