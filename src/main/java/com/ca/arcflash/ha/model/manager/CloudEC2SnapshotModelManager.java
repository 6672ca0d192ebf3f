/*
 * EC2 snapshot manager that adds nothing to the generic cloud snapshot manager it extends.
 */
package com.ca.arcflash.ha.model.manager;

import com.arcserve.cloud.ICloudStorage;

public class CloudEC2SnapshotModelManager extends CloudSnapshotModelManager {

	public CloudEC2SnapshotModelManager(ICloudStorage storage, String prefix) throws Exception {
		super(storage, prefix);		
	}

}
