package com.ca.ha.webservice.jni;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import com.ca.arcflash.webservice.jni.NativeFacadeImpl;
import com.ca.arcflash.webservice.service.ServiceException;

/**
 * Stand-in for the native Hyper-V library: it works on the in-memory Hyper-V servers of the
 * native engine stand-in (NativeFacadeImpl), with the power state and the snapshots of their VMs
 * kept here.
 */
public class HyperVJNI {
	private static final NativeFacadeImpl facade = new NativeFacadeImpl();
	private static final Map<String, Boolean> poweredOn = new ConcurrentHashMap<String, Boolean>();
	private static final Map<String, Map<String, String>> snapshots = new ConcurrentHashMap<String, Map<String, String>>();

	/**
	 * The snapshots of the VM of the GUID, id to name, which a test may fill.
	 */
	public static Map<String, String> getSnapshots(String vmGuid) {
		return snapshots.computeIfAbsent(vmGuid, k -> new TreeMap<String, String>());
	}

	public static boolean isPoweredOn(String vmGuid) {
		return Boolean.TRUE.equals(poweredOn.get(vmGuid));
	}

	public static long OpenHypervHandle(String host, String user, String password) throws HyperVException {
		try {
			return facade.OpenHypervHandle(host, user, password);
		} catch (ServiceException e) {
			throw new HyperVException(e.getMessage());
		}
	}

	public static void CloseHypervHandle(long handle) throws HyperVException {
		try {
			facade.CloseHypervHandle(handle);
		} catch (ServiceException e) {
			throw new HyperVException(e.getMessage());
		}
	}

	public static void PowerOnVM(long handle, String vmGuid) throws HyperVException {
		vms(handle, vmGuid);
		poweredOn.put(vmGuid, true);
	}

	public static void ShutdownVM(long handle, String vmGuid) throws HyperVException {
		vms(handle, vmGuid);
		poweredOn.put(vmGuid, false);
	}

	public static void DestroyVM(long handle, String vmGuid) throws HyperVException {
		vms(handle, vmGuid).remove(vmGuid);
		poweredOn.remove(vmGuid);
		snapshots.remove(vmGuid);
	}

	public static Map<String, String> GetVmSnapshots(long handle, String vmGuid) throws HyperVException {
		vms(handle, vmGuid);
		return new TreeMap<String, String>(getSnapshots(vmGuid));
	}

	/**
	 * The live VM list of the handle's server, which holds the VM.
	 */
	private static Map<String, String> vms(long handle, String vmGuid) throws HyperVException {
		try {
			Map<String, String> vms = NativeFacadeImpl.getHyperVVMs(NativeFacadeImpl.getHyperVServerOfHandle(handle));
			if (!vms.containsKey(vmGuid)) {
				throw new HyperVException("No VM " + vmGuid);
			}
			return vms;
		} catch (ServiceException e) {
			throw new HyperVException(e.getMessage());
		}
	}
}
