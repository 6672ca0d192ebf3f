/*
 * Carries out the IHypervisor operations on VMware through a CAVirtualInfrastructureManager that
 * connect gets from the factory, using the settings given to the constructor. connect must succeed
 * before the other calls, since they all go through vmwareOBJ, and disconnect closes it. Failures
 * are logged and saved in err. Long results are 0 on success and 1 on failure, getSnapshots falls
 * back to an empty map, and isVMExist rethrows.
 */
package com.ca.arcflash.webservice.hypervisor;

import com.ca.arcflash.ha.vmwaremanager.CAVMwareInfrastructureManagerFactory;
import com.ca.arcflash.ha.vmwaremanagerIntf.CAVirtualInfrastructureManager;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class VMWareOperation implements IHypervisor {

	private String hostname;
	private String username;
	private String password;
	private String protocol;
	private boolean ignoreCertAuthentidation;
	private long port;
	
	/**
	 * Null until connect succeeds; every later operation goes through it.
	 */
	CAVirtualInfrastructureManager vmwareOBJ;

	private static final Logger logger =  Logger.getLogger(VMWareOperation.class);
	
	/**
	 * The last failure, kept for getErrorMsg: the caught exception, or one made here when the
	 * manager returns false. It is not cleared on success.
	 */
	Exception err;
	
	public VMWareOperation(String hostname, String username, String password,
			String protocol, boolean ignoreCertAuthentidation, long port) {
		super();
		this.hostname = hostname;
		this.username = username;
		this.password = password;
		this.protocol = protocol;
		this.ignoreCertAuthentidation = ignoreCertAuthentidation;
		this.port = port;
	}

	@Override
	public long connect() {
		long ret = 0;

		try {
			// If the factory throws, vmwareOBJ keeps its previous value, which is null on the
			// first call.
			vmwareOBJ = CAVMwareInfrastructureManagerFactory.getCAVMwareVirtualInfrastructureManager(hostname, username, password, protocol,
					ignoreCertAuthentidation, port);
		} catch (Exception e) {
			logger.error(e.getMessage());
			err = e;
			ret = 1;
		}
		
		return ret;
	}

	@Override
	public long powerOn(String vmName, String vmUUID) {
		boolean ret = false;
		try {
			ret = vmwareOBJ.powerOnVM(vmName, vmUUID);
		} catch (Exception e) {
			logger.error(e.getMessage());
			err = e;
			return 1;
		}

		// A false result from the manager also maps to 1, with its own failure recorded in err.
		if (!ret) {
			err = new Exception("The VM " + vmName + " (" + vmUUID + ") could not be powered on");
		}
		return ret?0:1;
	}

	@Override
	public long powerOff(String vmName, String vmUUID) {
		try {
			// Unlike powerOn and deleteVM, no result of powerOffVM is checked; only an exception
			// gives 1.
			vmwareOBJ.powerOffVM(vmName, vmUUID);
		} catch (Exception e) {

			logger.error(e.getMessage());
			err = e;
			return 1;
		}
		
		return 0;
	}

	@Override
	public long deleteVM(String vmName, String vmUUID) {
		boolean ret = false;
		try {
			ret = vmwareOBJ.deleteVM(vmName, vmUUID);
		} catch (Exception e) {
			logger.error(e.getMessage());
			err = e;
			return 1;
		}
		if (!ret) {
			err = new Exception("The VM " + vmName + " (" + vmUUID + ") could not be deleted");
		}
		return ret?0:1;
	}

	@Override
	public long disconnect() {
		try {
			vmwareOBJ.close();
		} catch (Exception e) {
			logger.error(e.getMessage());
			err = e;
			return 1;
		}
		return 0;
	}

	@Override
	public Map<String, String> getSnapshots(String vmName, String vmUUID) {
		try {
			return vmwareOBJ.listVMSnapShots(vmName, vmUUID);
		} catch (Exception e) {
			logger.error(e.getMessage());
			err = e;
		}
		
		// Reached only when the query throws, and the empty map then looks the same as a VM with
		// no snapshots.
		return new HashMap<String, String>();
	}

	@Override
	public boolean isVMExist(String vmName, String vmUUID)
	{
		try {
			// The manager takes the UUID first and the name second, the reverse of this method's
			// parameters.
			return vmwareOBJ.isVMExistWithUuid(vmUUID, vmName);
		} catch (Exception e) {
			logger.error(e.getMessage());
			err = e;
			// A failed query is no answer that the VM does not exist; it reaches the caller.
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	@Override
	public String getErrorMsg()
	{
		return err.getMessage();
	}

}
