/*
 * Carries out the IHypervisor operations on Hyper-V through static HyperVJNI calls, each of which
 * takes the handle that connect opened. connect must run before the others, and disconnect closes
 * that handle; until connect succeeds the handle is 0. Each operation catches HyperVException,
 * logs it, stores it in err and returns 1, or an empty map for snapshots, while success returns 0.
 */
package com.ca.arcflash.webservice.hypervisor;

import com.ca.arcflash.webservice.service.InstantVMService;
import com.ca.ha.webservice.jni.HyperVException;
import com.ca.ha.webservice.jni.HyperVJNI;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class HyperVOperation implements IHypervisor {

	/**
	 * Native handle passed to every later call; only connect sets it.
	 */
	private long hyperVHandle = 0;

	private static final Logger logger =  Logger.getLogger(HyperVOperation.class);
	/**
	 * Last failure, read by getErrorMsg; a later success does not clear it.
	 */
	private Exception err;
	
	@Override
	public long connect() {
		long iRet = 0; 
		try{
			hyperVHandle = HyperVJNI.OpenHypervHandle("", "", "");
		}
		catch(HyperVException e)
		{
			logger.error(e.getMessage());
			err = e;
			iRet = 1;
		}
		return iRet;
	}

	@Override
	public long powerOn(String vmName, String vmUUID) {
		long iRet = 0; 
		try{
			// Only vmUUID reaches the native call; vmName is not used here or in the other per-VM
			// methods.
			HyperVJNI.PowerOnVM(hyperVHandle, vmUUID);
		}
		catch(HyperVException e)
		{
			logger.error(e.getMessage());
			err = e;
			iRet = 1;
		}
		return iRet;
	}

	@Override
	public long powerOff(String vmName, String vmUUID) {
		long iRet = 0; 
		try{
			HyperVJNI.ShutdownVM(hyperVHandle, vmUUID);
		}
		catch(HyperVException e)
		{
			logger.error(e.getMessage());
			err = e;
			iRet = 1;
		}
		return iRet;
	}

	@Override
	public Map<String, String> getSnapshots(String vmName, String vmUUID) {
		// Starts as an empty map, so a failed native call still yields an empty map.
		Map<String, String> ret = new HashMap<String, String>();
		try{
			ret = HyperVJNI.GetVmSnapshots(hyperVHandle, vmUUID);
		}
		catch(HyperVException e)
		{
			logger.error(e.getMessage());
			err = e;
		}
		return ret;
	}

	@Override
	public long deleteVM(String vmName, String vmUUID) {
		long iRet = 0; 
		try{
			HyperVJNI.DestroyVM(hyperVHandle, vmUUID);
		}
		catch(HyperVException e)
		{
			logger.error(e.getMessage());
			err = e;
			iRet = 1;
		}
		return iRet;	
	}

	@Override
	public long disconnect() {
		long iRet = 0; 
		try{
			HyperVJNI.CloseHypervHandle(hyperVHandle);
		}
		catch(HyperVException e)
		{
			logger.error(e.getMessage());
			err = e;
			iRet = 1;
		}
		return iRet;	
	}

	@Override
	public boolean isVMExist(String vmName, String vmUUID) {
		// Existence is checked through InstantVMService's native facade, not HyperVJNI, with the
		// same handle, and nothing here catches its exceptions.
		return InstantVMService.getInstance().getNativeFacade().isHyperVVmExist(vmUUID, hyperVHandle);
	}

	
	@Override
	public String getErrorMsg()
	{
		return err.getMessage();
	}

}
