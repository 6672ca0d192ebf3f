/*
 * Loads a driver file list from an XML file with JAXB, recomputes each entry's MD5 from the file
 * beside that XML, merges entries by name, and writes the list back. Until init loads a file,
 * updates and saves act on the empty list made by the constructor.
 */
package com.ca.arcflash.ha.model.manager;

import com.ca.arcflash.ha.model.CloudDriverFileInfo;
import com.ca.arcflash.ha.model.CloudDriverFiles;
import com.ca.arcflash.ha.utils.VCMCloudManager;

import java.io.File;

import javax.xml.bind.JAXB;

/**
 * Provides read/write operations on the driver files configuration file,
 * and the list of driver files in it.
 *
 */
public class CloudDriverFilesManager {
	private CloudDriverFiles driverFiles;
	
	public CloudDriverFilesManager(){
		driverFiles = new CloudDriverFiles();
	}
	
	public CloudDriverFiles getDriverFiles() {
		return driverFiles;
	}
	
	public boolean init(String xmlFile){
		boolean result = true;
		try {
			File file = new File(xmlFile);
			// The folder is cut at the later of the last backslash or the platform separator. A
			// path with neither gives -1, so substring throws and init returns false, even when
			// the file does not exist.
			String parentPath = xmlFile.substring(0, Math.max(xmlFile.lastIndexOf('\\'), xmlFile.lastIndexOf(File.separatorChar)));
			
			if(!file.exists()){
				return result;
			}
			
			setDriverFiles(JAXB.unmarshal(xmlFile, CloudDriverFiles.class));
			for(CloudDriverFileInfo fileInfo : driverFiles.getDriverFiles()){
				// Joined with a backslash, as the xml's own path is.
				String fileName = parentPath + "\\" + fileInfo.getFileName();
				String md5 = VCMCloudManager.calcFileMD5(fileName); 
				fileInfo.setMd5(md5);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		
		return result;
	}
	
	public void updateFileInfo(CloudDriverFileInfo file) {
		boolean updated = false;		
		for(CloudDriverFileInfo fileInfo : driverFiles.getDriverFiles()){
			// Names are matched ignoring case. The first match is updated in place; if there is no
			// match, the entry is appended.
			if(file.getFileName().compareToIgnoreCase(fileInfo.getFileName()) == 0){
				fileInfo.update(file);
				updated = true;
				break;
			}
		}
		
		if(!updated){
			driverFiles.getDriverFiles().add(file);
		}		
	}
	
	public boolean save(String xmlFile){
		boolean result = true;
		try {
			JAXB.marshal(driverFiles, xmlFile);
		}catch (Exception e) {
			result = false;
			e.printStackTrace();
		}
		
		return result;
	}

	public void setDriverFiles(CloudDriverFiles driverFiles) {
		this.driverFiles = driverFiles;
	}
}
