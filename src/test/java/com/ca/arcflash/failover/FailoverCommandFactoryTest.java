/*
 * Checks that the failover command factory gives each virtualization type its own command class,
 * by walking every enum constant in declaration order.
 */
package com.ca.arcflash.failover;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.ca.arcflash.jobscript.failover.VirtualizationType;

public class FailoverCommandFactoryTest {
	@Test
	public void eachHypervisorHasItsFailoverCommand() {
		// Indexed by ordinal, so the classes must stay in the same order as the VirtualizationType
		// constants; a new constant without an entry here fails with
		// ArrayIndexOutOfBoundsException.
		Class<?>[] commands = { HyperVFailoverCommand.class, VMwareESXFailoverCommand.class,
				VMwareCenterServerFailoverCommand.class, EC2FailoverCommand.class, AzureFailoverCommand.class };
		for (VirtualizationType type : VirtualizationType.values()) {
			assertEquals(commands[type.ordinal()], FailoverCommandFactory.getFailoverCommand(type).getClass());
		}
	}
}
