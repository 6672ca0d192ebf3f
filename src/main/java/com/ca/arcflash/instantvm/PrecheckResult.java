package com.ca.arcflash.instantvm;

/**
 * The result of the check whether this server can run instant VMs: result, the criteria as checked
 * and the error message.
 */
public class PrecheckResult {
	/**
	 * Starts true, so a result nobody fills reads as passed; criteria and errorMsg start null.
	 */
	public boolean result = true;
	public PrecheckCriteria criteria;
	public String errorMsg;
}
