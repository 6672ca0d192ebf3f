/*
 * Backup job type that gives BaseBackupJob the job method code 1.
 */
package com.ca.arcflash.webservice.scheduler;

public class IncrementalBackupJob extends BaseBackupJob {
	@Override
    protected int getJobMethod(){
    	return 1;
    }
}
