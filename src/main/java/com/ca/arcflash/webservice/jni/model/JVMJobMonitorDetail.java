package com.ca.arcflash.webservice.jni.model;

/**
 * The monitor of a VM backup job and the job's context.
 */
public class JVMJobMonitorDetail {
	/**
	 * Both parts stay null until set, so check each one before use.
	 */
	private JJobMonitor jJobMonitor;
	private JJobContext jobContext;

	public JJobMonitor getjJobMonitor() {
		return jJobMonitor;
	}
	public void setjJobMonitor(JJobMonitor jJobMonitor) {
		this.jJobMonitor = jJobMonitor;
	}
	public JJobContext getJobContext() {
		return jobContext;
	}
	public void setJobContext(JJobContext jobContext) {
		this.jobContext = jobContext;
	}
}
