package com.ca.arcflash.instantvm;

/**
 * The checks of whether this server can run instant VMs: the bit mask says which checks to make,
 * the flags what they found.
 */
public class PrecheckCriteria {
	/**
	 * One bit per check; combine them with | to ask for several. 0x10 asks for the NFS feature
	 * check, which has no result flag in this class.
	 */
	public static final long WINDOWS_SERVER_CAPABLE = 0x1;
	public static final long WINDOWS_CLIENT_OR_SERVER_CAPABLE = 0x2;
	public static final long PATH_VALID = 0x4;
	public static final long FILE_SYSTEM_VALID = 0x8;
	public static final long NFS_FEATURE_INSTALLED = 0x10;

	/**
	 * Says which checks to make. The boolean fields below say what they found and start false.
	 */
	private long bitMask;
	private boolean windowsServerCapable;
	private boolean windowsClientOrServerCapable;
	private boolean pathValid;
	private boolean fileSystemValid;

	/**
	 * Asks for every check but the one of the NFS feature.
	 */
	public void setAllBitMaskWithoutNFSCheck() {
		// Gives 0x1 | 0x2 | 0x4 | 0x8 = 0xF and replaces any earlier mask, including a set NFS
		// bit.
		bitMask = WINDOWS_SERVER_CAPABLE | WINDOWS_CLIENT_OR_SERVER_CAPABLE | PATH_VALID | FILE_SYSTEM_VALID;
	}

	public long getBitMask() {
		return bitMask;
	}
	public void setBitMask(long bitMask) {
		this.bitMask = bitMask;
	}
	public boolean isWindowsServerCapable() {
		return windowsServerCapable;
	}
	public void setWindowsServerCapable(boolean windowsServerCapable) {
		this.windowsServerCapable = windowsServerCapable;
	}
	public boolean isWindowsClientOrServerCapable() {
		return windowsClientOrServerCapable;
	}
	public void setWindowsClientOrServerCapable(boolean windowsClientOrServerCapable) {
		this.windowsClientOrServerCapable = windowsClientOrServerCapable;
	}
	public boolean isPathValid() {
		return pathValid;
	}
	public void setPathValid(boolean pathValid) {
		this.pathValid = pathValid;
	}
	public boolean isFileSystemValid() {
		return fileSystemValid;
	}
	public void setFileSystemValid(boolean fileSystemValid) {
		this.fileSystemValid = fileSystemValid;
	}
}
