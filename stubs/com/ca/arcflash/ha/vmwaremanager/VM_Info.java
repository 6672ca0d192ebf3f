package com.ca.arcflash.ha.vmwaremanager;

import java.util.List;

/**
 * Stand-in for the VMware client's VM details: a VM of the in-memory inventory, with the flags
 * that tell the VMs the backup product made itself (virtual standby, instant VM, assured
 * recovery). Details the inventory does not hold are null or 0.
 */
public class VM_Info {
	private final String vmInstanceUUID;
	private final String vmName;
	private String vmEsxHost;
	private boolean VCM, IVM, ARVM, IVMLinux, VSBVM, ARVMLinux;

	public VM_Info(String vmInstanceUUID, String vmName) {
		this.vmInstanceUUID = vmInstanceUUID;
		this.vmName = vmName;
	}

	public String getVMvmInstanceUUID() {
		return vmInstanceUUID;
	}
	public String getVMName() {
		return vmName;
	}
	public String getVMVMX() {
		return null;
	}
	public String getVMHostName() {
		return vmName;
	}
	public String getvmEsxHost() {
		return vmEsxHost;
	}
	public void setvmEsxHost(String vmEsxHost) {
		this.vmEsxHost = vmEsxHost;
	}
	public String getvmGuestOS() {
		return null;
	}
	public String getVmCluster() {
		return null;
	}
	public String getVmVersion() {
		return null;
	}
	public String getConnectionState() {
		return null;
	}
	public int getCpuSocketCount() {
		return 0;
	}
	public List<String> getIpAddresses() {
		return null;
	}
	public long getMemoryMB() {
		return 0;
	}
	public boolean isEssentialLicense() {
		return false;
	}
	public boolean isManagedByVCloud() {
		return false;
	}
	public boolean isUEFI() {
		return false;
	}
	public boolean isVCM() {
		return VCM;
	}
	public void setVCM(boolean VCM) {
		this.VCM = VCM;
	}
	public boolean isIVM() {
		return IVM;
	}
	public void setIVM(boolean IVM) {
		this.IVM = IVM;
	}
	public boolean isARVM() {
		return ARVM;
	}
	public void setARVM(boolean ARVM) {
		this.ARVM = ARVM;
	}
	public boolean isIVMLinux() {
		return IVMLinux;
	}
	public void setIVMLinux(boolean IVMLinux) {
		this.IVMLinux = IVMLinux;
	}
	public boolean isVSBVM() {
		return VSBVM;
	}
	public void setVSBVM(boolean VSBVM) {
		this.VSBVM = VSBVM;
	}
	public boolean isARVMLinux() {
		return ARVMLinux;
	}
	public void setARVMLinux(boolean ARVMLinux) {
		this.ARVMLinux = ARVMLinux;
	}
}
