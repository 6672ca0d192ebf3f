/*
 * Backup job type that gives BaseBackupJob the job method code 2.
 */
package com.ca.arcflash.webservice.scheduler;

public class ResyncBackupJob extends BaseBackupJob {
	@Override
    protected int getJobMethod(){
    	return 2;
    }
}
