package com.ca.arcflash.webservice.replication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

import org.apache.log4j.Logger;

import com.arcserve.cloud.ICloudCompute;
import com.arcserve.cloud.model.compute.CloudDisk;
import com.ca.arcflash.failover.model.ADRConfigure;
import com.ca.arcflash.failover.model.Disk;
import com.ca.arcflash.ha.model.VirtualMachineInfo;
import com.ca.arcflash.ha.utils.VCMCloudManager;
import com.ca.arcflash.jobscript.replication.ReplicationJobScript;
import com.ca.arcflash.webservice.jni.CloudRepParameterModel;
import com.ca.arcflash.webservice.jni.FileItemModel;
import com.ca.arcflash.webservice.jni.HyperVRepParameterModel;
import com.ca.arcflash.webservice.service.BackupService;
import com.ca.arcflash.webservice.service.CommonService;

/**
 * Converts a backup session's disks into the cloud volumes mounted on the proxy instance: the
 * native engine writes each disk file (disk<signature>.D2D) of the session to the disk path the
 * monitor gave its volume.
 */
public class CloudConversionManager {
	private static final Logger log = Logger.getLogger(CloudConversionManager.class);

	private final VCMCloudManager.CloudInfo cloudInfo;
	private final ReplicationJobScript jobScript;
	private final SessionInfo session;
	private final long jobID;
	private final boolean isSmartCopy;
	private final SessionInfo start;
	private final SessionInfo end;

	public CloudConversionManager(ICloudCompute cloudOBJ, VCMCloudManager.CloudInfo cloudInfo, VirtualMachineInfo vmInfo,
			ReplicationJobScript jobScript, SessionInfo session, long jobID, boolean isSmartCopy, SessionInfo start,
			SessionInfo end, ADRConfigure adrConfigure) {
		this.cloudInfo = cloudInfo;
		this.jobScript = jobScript;
		this.session = session;
		this.jobID = jobID;
		this.isSmartCopy = isSmartCopy;
		this.start = start;
		this.end = end;
	}

	/**
	 * 0 when every disk was converted, 2 when the job was canceled, 1 when the conversion
	 * failed.
	 */
	public int doVirtualConversion(SortedSet<CloudDiskConversion> diskMappings) {
		// Checked before any work, so a job canceled in advance returns 2 without calling the
		// native engine.
		if (CommonService.getInstance().getRepJobMonitorInternal(jobScript.getAFGuid()).isCanceled()) {
			return 2;
		}
		List<FileItemModel> files = new ArrayList<FileItemModel>();
		for (CloudDiskConversion mapping : diskMappings) {
			FileItemModel file = new FileItemModel();
			// With a disk signature of 12345, the source is "<session folder>/disk12345.D2D".
			file.setFilePath(new File(session.getSessionFolder(), "disk" + mapping.disk.getSignature() + ".D2D").getPath());
			file.setFileDestination(mapping.diskPath);
			files.add(file);
		}
		CloudRepParameterModel cloud = new CloudRepParameterModel();
		// The platform is passed as the enum ordinal, so reordering the VirtualizationType
		// constants changes the value the engine receives.
		cloud.setCloudPlatformType(cloudInfo.virtualType.ordinal());
		cloud.setCloudInstanceID(cloudInfo.proxyInstanceID);
		cloud.setFiles(files);
		HyperVRepParameterModel parameters = new HyperVRepParameterModel();
		parameters.setJobID(jobID);
		parameters.setAfGuid(jobScript.getAFGuid());
		parameters.setbSmartCopy(isSmartCopy);
		if (isSmartCopy) {
			// Drops the first character of the session name and parses the rest as a number, so
			// "S0000000012" gives 12. Any non-digit after the first character throws
			// NumberFormatException. start and end are read only for smart copy.
			parameters.setUlScSessBegin(Long.parseLong(start.getSessionName().substring(1)));
			parameters.setUlScSessEnd(Long.parseLong(end.getSessionName().substring(1)));
		}
		parameters.setCloudRepModel(cloud);
		long result = BackupService.getInstance().getNativeFacade().HAConvertCloudDisks(parameters);
		log.info("Converted session " + session.getSessionName() + " to " + files.size() + " cloud disks, result " + result);
		// Every non-zero native result becomes 1, so the engine's own code appears only in the log
		// line above.
		return result == 0 ? 0 : 1;
	}

	/**
	 * A disk of the session and the cloud volume it is converted to: a volume kept from an
	 * earlier try, or a new one (from a snapshot or empty); its path on the proxy once mounted.
	 * Mappings sort by disk number.
	 */
	public static class CloudDiskConversion implements Comparable<CloudDiskConversion> {
		public Disk disk;
		public boolean useConvertedVolume;
		public boolean useSnapshot;
		public CloudDisk cloudDisk;
		public String diskPath;

		/**
		 * Order, and so equality in the SortedSet, follows Disk.compareTo. Two mappings whose
		 * disks compare equal keep only one entry in the set.
		 */
		public int compareTo(CloudDiskConversion other) {
			return disk.compareTo(other.disk);
		}
	}
}
