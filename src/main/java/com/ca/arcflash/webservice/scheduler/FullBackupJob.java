/*
 * Backup job type that gives BaseBackupJob the job method code 0.
 */
package com.ca.arcflash.webservice.scheduler;

public class FullBackupJob extends BaseBackupJob {
	@Override
    protected int getJobMethod(){
    	return 0;
    }
}
