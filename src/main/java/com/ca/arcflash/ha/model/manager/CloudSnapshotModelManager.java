/*
 * Holds a VM's snapshot history as a CloudSnapshotInfo, which is read from and written to cloud
 * storage with JAXB under the "snapshotinfo" key and a prefix. The constructor loads this info at
 * once. Callers can then relink the parent session IDs, list the sessions, find the session the
 * running root volume came from, and save the info back. The methods that load, relink, list,
 * search and save are synchronized on the instance.
 */
package com.ca.arcflash.ha.model.manager;

import com.arcserve.cloud.ICloudStorage;
import com.arcserve.cloud.exception.CloudComputeException;
import com.arcserve.cloud.model.compute.CloudBlockDeviceMapping;
import com.ca.arcflash.ha.model.CloudDiskSnapshotInfo;
import com.ca.arcflash.ha.model.CloudSnapshotInfo;
import com.ca.arcflash.ha.model.CloudSnapshotSessionInfo;
import com.ca.arcflash.ha.model.VMSnapshotsInfo;
import com.ca.arcflash.ha.utils.VCMCloudManager;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;

import javax.xml.bind.JAXB;

public class CloudSnapshotModelManager {

    private ICloudStorage iStorage = null;
    private String snapshotPrefix;
    private String snapshotKeyName = "snapshotinfo";
    private String snapshotXmlFile = snapshotKeyName + ".xml";
    private CloudSnapshotInfo snapshotInfo;

    /**
     * Any storage error while loading, other than a missing key, propagates out of the
     * constructor.
     */
    public CloudSnapshotModelManager(ICloudStorage istorage, String prefix) throws Exception {
        snapshotInfo = new CloudSnapshotInfo();
        this.iStorage = istorage;
        this.snapshotPrefix = prefix;

        initialize();
    }

    private synchronized void initialize() throws Exception {
        try{
        	getVMSnapshotXmlFromStorage();        	
        }catch (CloudComputeException ce) {
        	throw ce;
        }catch(Exception e){
        	throw e;
        }
    }

    private synchronized boolean getVMSnapshotXmlFromStorage() throws Exception {
        boolean result = true;
        
        try {
			InputStream snapshotxml = VCMCloudManager.getFileFromStorage(iStorage, snapshotPrefix, snapshotKeyName);
			setSnapshotInfo(JAXB.unmarshal(snapshotxml, CloudSnapshotInfo.class));
		}catch(CloudComputeException ce){
			// A missing "snapshotinfo" key means nothing was saved yet, so the empty
			// CloudSnapshotInfo made by the constructor is kept.
			if(ce.getErrorCode().compareToIgnoreCase("NoSuchKey") == 0){
				result = false;
			}else{
				throw ce;
			}
		}
        
        return result;
    }
    
    public synchronized boolean recomposeVMSnapshotParentSid() {
    	// An empty set needs no linking and counts as success.
    	if(snapshotInfo.getVmSnapshots().isEmpty() == true){
    		return true;
    	}
    	
    	boolean isFirstSnapshot = true;
    	String lastVmSid = null;
    	// Walks the sessions in the set's order, so each session's parent is the session before
    	// it. For sessions A, B and C, A gets null, B gets A's VM SID and C gets B's.
    	for (CloudSnapshotSessionInfo vmSnapshot : snapshotInfo.getVmSnapshots()){
    		if(isFirstSnapshot){
    			vmSnapshot.setParentVmSid(null);
    			isFirstSnapshot = false;
    		}else{
    			vmSnapshot.setParentVmSid(lastVmSid);
    		}
    		
    		lastVmSid = vmSnapshot.getVmSid();    		
    	}
    	
    	return true;
    }
    
    /**
     * Each save writes its own temp file in java.io.tmpdir, so saves of several managers do not
     * mix. The local copy is removed after upload, also when the upload fails.
     */
    public synchronized boolean saveVMSnapshotToStorage() throws Exception{
    	String tempFolder = System.getProperty("java.io.tmpdir");
    	// createTempFile adds a unique part to the "snapshotinfo" name, but the key passed to the
    	// upload is still the fixed snapshotKeyName.
    	File xmlFile = File.createTempFile(snapshotKeyName, ".xml", new File(tempFolder));
    	try {
    		JAXB.marshal(snapshotInfo, xmlFile);
    		VCMCloudManager.uploadToCloud(iStorage, snapshotPrefix, xmlFile.getPath(), snapshotKeyName);
    	} finally {
    		xmlFile.delete();
    	}
    	
    	return true;    	
    }
    
    public String getSnapshotXmlFile() {
		return snapshotXmlFile;
	}


	public void setSnapshotXmlFile(String snapshotXmlFile) {
		this.snapshotXmlFile = snapshotXmlFile;
	}
	
	public CloudSnapshotInfo getSnapshotInfo() {
		return snapshotInfo;
	}

	public void setSnapshotInfo(CloudSnapshotInfo snapshotInfo) {
		this.snapshotInfo = snapshotInfo;
	}


	/**
	 * Copies each session's name, GUIDs, description and timestamp into a VMSnapshotsInfo, in the
	 * set's order. A null or empty set gives an empty array, never null.
	 */
	public synchronized VMSnapshotsInfo[] getVMSnapshot(){
		SortedSet<CloudSnapshotSessionInfo> cloudVMSnapshots = this.snapshotInfo.getVmSnapshots();
		if(cloudVMSnapshots == null || cloudVMSnapshots.isEmpty()){
			return new VMSnapshotsInfo[0];
		}
		
		List<VMSnapshotsInfo> vmSnapshots = new ArrayList<VMSnapshotsInfo>();
		for(CloudSnapshotSessionInfo sessInfo: cloudVMSnapshots){
			VMSnapshotsInfo vmSnapshot = new VMSnapshotsInfo();
			vmSnapshot.setSessionName(sessInfo.getSessionName());
			vmSnapshot.setSessionGuid(sessInfo.getSessionGUID());
			vmSnapshot.setDesc(sessInfo.getSnapshotDesc());
			vmSnapshot.setTimestamp(sessInfo.getTimeStamp());
			vmSnapshot.setSnapGuid(sessInfo.getSessionSnapshotGuid());
			vmSnapshot.setBootableSnapGuid(sessInfo.getSessionBootableSnapshotGuid());
			vmSnapshots.add(vmSnapshot);
		}
		
		VMSnapshotsInfo[] vmSnapshotArray = new VMSnapshotsInfo[vmSnapshots.size()];
		return vmSnapshots.toArray(vmSnapshotArray);
	}

	public synchronized String getVMCurrentRunningSnapshot(CloudBlockDeviceMapping rootDevice){
		if(rootDevice == null){
			return null;
		}
		
		if(this.snapshotInfo.getVmSnapshots().isEmpty()){
			return null;
		}
						
		// The root volume still belongs to the latest session
		CloudSnapshotSessionInfo lastSess = this.snapshotInfo.getVmSnapshots().last();
		for(CloudDiskSnapshotInfo lastSnapshot: lastSess.getDiskSnapshots()){
			if(rootDevice.getVolumeId().equalsIgnoreCase(lastSnapshot.getVolumeId())){
				return lastSess.getSessionBootableSnapshotGuid();
			}
		}
			
		// Otherwise find the session whose snapshot the root volume was created from
		for(CloudSnapshotSessionInfo session : this.snapshotInfo.getVmSnapshots()){
			for(CloudDiskSnapshotInfo snapshot : session.getDiskSnapshots()){
				if(rootDevice.getSnapshotId().equalsIgnoreCase(snapshot.getbootableSnapshotId())){
					return session.getSessionBootableSnapshotGuid();
				}

				if(rootDevice.getSnapshotId().equalsIgnoreCase(snapshot.getSnapshotId())){
					return session.getSessionBootableSnapshotGuid();
				}

			}			
		}
		
		// No session matched, so the running root volume is tied to no known session.
		return null;
	}
}
