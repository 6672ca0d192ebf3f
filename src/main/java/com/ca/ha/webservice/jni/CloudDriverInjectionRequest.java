/*
 * Holds, as plain mutable fields with a getter and setter each, the data of one injection request.
 * This covers the boot and system volume identities, the engine and driver paths, the helper
 * script, and the guest's type, architecture and OS version. Nothing is checked or derived here:
 * each value is stored as given. Strings stay null and numbers and flags stay zero or false until
 * set, so callers must fill every field the receiver needs.
 */
package com.ca.ha.webservice.jni;

/**
 * What the native engine needs to inject the cloud drivers and IP settings into a session's boot volume.
 */
public class CloudDriverInjectionRequest {
	/**
	 * The boot volume is described several ways at once: disk signature, drive letter, GUID, id
	 * and partition offset. This class does not keep them consistent with one another.
	 */
	private String bootVolumeDiskSignature;
	private String bootVolumeDriveLetter;
	private String bootVolumeWindowsSystemRootFolder;
	private String bootVolumeGuid;
	private String bootVolumeWindowsSystemRootFolderGuidPath;
	private String bootVolumeId;
	/**
	 * A long, so offsets beyond the int range fit. It is zero until set.
	 */
	private long bootVolumePartitionOffset;
	/**
	 * The system volume is described apart from the boot volume, with its own GUID, signature, id
	 * and offset, plus a disk index.
	 */
	private String systemVolumeGuid;
	private String systemVolumeDiskSignature;
	private String systemVolumeId;
	private long systemVolumePartitionOffset;
	/**
	 * Zero until set, so an unset index cannot be told from index 0.
	 */
	private int systemVolumeDiskIndex;
	private String enginePath;
	private String driverPath;
	private String vmHelperScript;
	/**
	 * A plain int with no named values in this class. It is zero until set.
	 */
	private int virtualType;
	/**
	 * False until set.
	 */
	private boolean x86;
	/**
	 * Free text, stored without any format check.
	 */
	private String osVersion;

	/**
	 * Each accessor pair reads or replaces its field directly, with no copy, check or conversion.
	 */
	public String getBootVolumeDiskSignature() {
		return bootVolumeDiskSignature;
	}
	public void setBootVolumeDiskSignature(String bootVolumeDiskSignature) {
		this.bootVolumeDiskSignature = bootVolumeDiskSignature;
	}
	public String getBootVolumeDriveLetter() {
		return bootVolumeDriveLetter;
	}
	public void setBootVolumeDriveLetter(String bootVolumeDriveLetter) {
		this.bootVolumeDriveLetter = bootVolumeDriveLetter;
	}
	public String getBootVolumeWindowsSystemRootFolder() {
		return bootVolumeWindowsSystemRootFolder;
	}
	public void setBootVolumeWindowsSystemRootFolder(String bootVolumeWindowsSystemRootFolder) {
		this.bootVolumeWindowsSystemRootFolder = bootVolumeWindowsSystemRootFolder;
	}
	public String getBootVolumeGuid() {
		return bootVolumeGuid;
	}
	public void setBootVolumeGuid(String bootVolumeGuid) {
		this.bootVolumeGuid = bootVolumeGuid;
	}
	public String getBootVolumeWindowsSystemRootFolderGuidPath() {
		return bootVolumeWindowsSystemRootFolderGuidPath;
	}
	public void setBootVolumeWindowsSystemRootFolderGuidPath(String bootVolumeWindowsSystemRootFolderGuidPath) {
		this.bootVolumeWindowsSystemRootFolderGuidPath = bootVolumeWindowsSystemRootFolderGuidPath;
	}
	public String getBootVolumeId() {
		return bootVolumeId;
	}
	public void setBootVolumeId(String bootVolumeId) {
		this.bootVolumeId = bootVolumeId;
	}
	public long getBootVolumePartitionOffset() {
		return bootVolumePartitionOffset;
	}
	public void setBootVolumePartitionOffset(long bootVolumePartitionOffset) {
		this.bootVolumePartitionOffset = bootVolumePartitionOffset;
	}
	public String getSystemVolumeGuid() {
		return systemVolumeGuid;
	}
	public void setSystemVolumeGuid(String systemVolumeGuid) {
		this.systemVolumeGuid = systemVolumeGuid;
	}
	public String getSystemVolumeDiskSignature() {
		return systemVolumeDiskSignature;
	}
	public void setSystemVolumeDiskSignature(String systemVolumeDiskSignature) {
		this.systemVolumeDiskSignature = systemVolumeDiskSignature;
	}
	public String getSystemVolumeId() {
		return systemVolumeId;
	}
	public void setSystemVolumeId(String systemVolumeId) {
		this.systemVolumeId = systemVolumeId;
	}
	public long getSystemVolumePartitionOffset() {
		return systemVolumePartitionOffset;
	}
	public void setSystemVolumePartitionOffset(long systemVolumePartitionOffset) {
		this.systemVolumePartitionOffset = systemVolumePartitionOffset;
	}
	public int getSystemVolumeDiskIndex() {
		return systemVolumeDiskIndex;
	}
	public void setSystemVolumeDiskIndex(int systemVolumeDiskIndex) {
		this.systemVolumeDiskIndex = systemVolumeDiskIndex;
	}
	public String getEnginePath() {
		return enginePath;
	}
	public void setEnginePath(String enginePath) {
		this.enginePath = enginePath;
	}
	public String getDriverPath() {
		return driverPath;
	}
	public void setDriverPath(String driverPath) {
		this.driverPath = driverPath;
	}
	public String getVmHelperScript() {
		return vmHelperScript;
	}
	public void setVmHelperScript(String vmHelperScript) {
		this.vmHelperScript = vmHelperScript;
	}
	public int getVirtualType() {
		return virtualType;
	}
	public void setVirtualType(int virtualType) {
		this.virtualType = virtualType;
	}
	public boolean isX86() {
		return x86;
	}
	public void setX86(boolean x86) {
		this.x86 = x86;
	}
	public String getOsVersion() {
		return osVersion;
	}
	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}
}
