/*
 * Fails a protected machine over to a cloud instance, using the per-session disk snapshots and
 * configuration files kept in cloud storage. executeFailover reads the snapshot catalog, stops the
 * target instance, clears its old volumes, and builds a set of CloudDiskConversion mappings for
 * the chosen session, either reusing the last session's volumes or creating disks from snapshots.
 * When extra network adapters need static addresses, it mounts the boot and system disks on a
 * proxy instance, runs configureBootableSession to inject drivers and a helper script, and
 * detaches them again. Then it attaches every mapped disk to the target instance and starts it.
 * Subclasses supply the driver folder name, the driver folder preparation and the cloud connection
 * details.
 */
package com.ca.arcflash.failover;

import com.arcserve.cloud.ICloudCompute;
import com.arcserve.cloud.ICloudStorage;
import com.arcserve.cloud.model.compute.CloudBlockDeviceMapping;
import com.arcserve.cloud.model.compute.CloudDisk;
import com.arcserve.cloud.model.compute.CloudInstanceState;
import com.arcserve.cloud.model.compute.CloudSnapshot;
import com.ca.arcflash.common.CommonUtil;
import com.ca.arcflash.failover.model.ADRConfigure;
import com.ca.arcflash.failover.model.ADRConfigureFactory;
import com.ca.arcflash.failover.model.ADRConfigureUtil;
import com.ca.arcflash.failover.model.Disk;
import com.ca.arcflash.ha.model.CloudDiskSnapshotInfo;
import com.ca.arcflash.ha.model.CloudSnapshotInfo;
import com.ca.arcflash.ha.model.CloudSnapshotSessionInfo;
import com.ca.arcflash.ha.model.VMSnapshotsInfo;
import com.ca.arcflash.ha.model.manager.CloudSnapshotModelManager;
import com.ca.arcflash.ha.utils.HACommon;
import com.ca.arcflash.ha.utils.VCMCloudManager;
import com.ca.arcflash.ha.utils.VCMCloudManager.CloudInfo;
import com.ca.arcflash.jobscript.alert.AlertType;
import com.ca.arcflash.jobscript.failover.FailoverJobScript;
import com.ca.arcflash.jobscript.failover.IPAddressInfo;
import com.ca.arcflash.jobscript.failover.IPSetting;
import com.ca.arcflash.jobscript.failover.NetworkAdapter;
import com.ca.arcflash.jobscript.failover.Virtualization;
import com.ca.arcflash.jobscript.failover.VirtualizationType;
import com.ca.arcflash.repository.RepositoryManager;
import com.ca.arcflash.webservice.data.cloud.FlashCloudDisk;
import com.ca.arcflash.webservice.replication.CloudConversionManager;
import com.ca.arcflash.webservice.replication.CloudConversionManager.CloudDiskConversion;
import com.ca.arcflash.webservice.replication.ReplicationMessage;
import com.ca.arcflash.webservice.service.BackupService;
import com.ca.arcflash.webservice.service.HAService;
import com.ca.ha.webservice.jni.CloudDriverInjectionRequest;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Concrete subclasses must implement cloudDriverFolderName, prepareForDriverInject and
 * getCloudInfo; everything else is shared across cloud types.
 */
public abstract class CloudFailoverCommand extends PreFailoverCommand
{
    private static final long serialVersionUID = 5884972284235557358L;
    private static final Logger log = Logger.getLogger(CloudFailoverCommand.class);

    /**
     * Returns 0 when native driver injection succeeds and 1 in every other handled case;
     * unexpected exceptions are rethrown after logging.
     */
    @Override
    public int configureBootableSession(String job,
            FailoverJobScript jobScript,
            VMSnapshotsInfo snapshotForD2DSession,
            long jobID) throws Exception
    {
        int result = 1;

        // A job ID of -1 means the caller has none, so the current job ID of the native facade is
        // used, the same source executeFailover uses.
        if (jobID == -1)
        {
            jobID = BackupService.getInstance().getNativeFacade().getJobID();
        }

        String msg = FailoverMessage.getResource(
                "FAILOVER_PROCESS_BEGIN_CONFIGURE_BOOTABLE_SESSION",
                snapshotForD2DSession.getSessionName(), jobScript.getProductionServerName());
        // Records the start of configuration in the activity log for this AF GUID; the message
        // goes in the first of the five string arguments and the rest stay empty.
        HACommon.addActivityLogByAFGuid(0, jobID, 1075445765L, new String[] { msg, "", "", "", "" },
                jobScript.getAFGuid());

        // Declared outside the try block so the finally block can disconnect it on every exit
        // path.
        ICloudStorage cloudStorageOBJ = null;

        try
        {
            cloudStorageOBJ = VCMCloudManager.getCloudStorage(jobScript);
            if (cloudStorageOBJ == null)
            {
                log.error("Can't get the cloud storage object.");
                // Returning here still runs the finally block, but there is nothing to disconnect
                // yet.
                return 1;
            }

            VirtualizationType virtualType = jobScript.getVirtualType();

            // Also creates the driver folder if it does not exist yet.
            String driverPath = getCloudDriverFullPath();

            // Subclass hook; false aborts with 1 before the configuration file is downloaded, and
            // the finally block still disconnects storage.
            if (!prepareForDriverInject(driverPath))
            {
                return 1;
            }

            String prefix = VCMCloudManager.getCloudSnapshotStoragePrefix(jobScript);

            // The configuration file is stored as "<session name>-<session
            // GUID>-AdrConfigure.xml", e.g. session "S5" with GUID "g1" gives
            // "S5-g1-AdrConfigure.xml"; executeFailover builds the same name.
            String remoteFile = new StringBuilder(String.valueOf(snapshotForD2DSession.getSessionName())).append("-")
                    .append(snapshotForD2DSession.getSessionGuid()).append("-")
                    .append("AdrConfigure.xml").toString();

            InputStream fileStream = VCMCloudManager.getFileFromStorage(cloudStorageOBJ, prefix, remoteFile);

            // The parsed configuration supplies every boot and system volume value placed in the
            // request below.
            ADRConfigure adrConfigure = ADRConfigureFactory.parseADRConfigureXML(fileStream);

            List<IPSetting> ipSettings = new ArrayList<IPSetting>();

            // IP settings from the job script win; otherwise the first IP setting of each adapter
            // of the first failover mechanism is collected. For adapters holding [A1, A2], [] and
            // [B1] the result is [A1, B1].
            if (jobScript.getIpSettings() != null && jobScript.getIpSettings().size() > 0)
            {
                ipSettings = jobScript.getIpSettings();
                log.info(String.format("ipSetting num [%d]", ipSettings.size()));
            }
            else
            {
                if (jobScript.getFailoverMechanism() != null
                        && jobScript.getFailoverMechanism().size() > 0)
                {
                    Virtualization virtualInfo = jobScript.getFailoverMechanism().get(0);
                    if (virtualInfo.getNetworkAdapters() != null && virtualInfo.getNetworkAdapters().size() > 0)
                    {
                        List<NetworkAdapter> networkAdapters = virtualInfo.getNetworkAdapters();
                        for (NetworkAdapter networkAdapter : networkAdapters)
                        {
                            if (networkAdapter.getIpSettings() != null
                                    && networkAdapter.getIpSettings().size() > 0)
                            {
                                IPSetting ipSetting = networkAdapter.getIpSettings().get(0);

                                ipSettings.add(ipSetting);
                            }
                        }
                    }
                }

                // Logged even when nothing was collected, in which case the helper script is built
                // from an empty list.
                log.info(String.format("getIPSettings() is NULL, use network Adapters' ipSetting num [%d]",
                        ipSettings.size()));
            }

            // The generated script path travels to native code through the request's VM helper
            // script field.
            String scriptPath =
                    PrepareInstantVMHelperScript(jobScript, ipSettings, adrConfigure);

            CloudDriverInjectionRequest request = new CloudDriverInjectionRequest();

            String bootVolumeWindowsSystemGuidPath = ADRConfigureUtil.getBootVolumeWindowsSystemRootDirectory(adrConfigure);

            // Ensures the boot volume GUID path ends in a backslash so a relative folder can be
            // appended directly.
            String bootVolumeGuidPath = adrConfigure.getBootvolume().getGuidPath();
            if (!bootVolumeGuidPath.endsWith("\\"))
            {
                bootVolumeGuidPath = new StringBuilder(bootVolumeGuidPath).append("\\").toString();
            }
            // Swaps the drive part of the system root for the boot volume GUID path: with GUID
            // path "G" and root "C:\Windows", "G" becomes "G\" and the result is "G\Windows". A
            // root without a backslash is kept as returned.
            int backslashIndex = bootVolumeWindowsSystemGuidPath.indexOf('\\');
            if (backslashIndex != -1)
            {
                bootVolumeWindowsSystemGuidPath =
                        new StringBuilder(bootVolumeGuidPath).append(bootVolumeWindowsSystemGuidPath.substring(backslashIndex + 1)).toString();
            }

            request.setBootVolumeDiskSignature(ADRConfigureUtil.getBootVolumeDiskSignature(adrConfigure));
            request.setBootVolumeDriveLetter(ADRConfigureUtil.getBootVolumeDriveLetter(adrConfigure));
            // The request carries the system root both as the drive-letter form and as the
            // GUID-path form built above.
            request.setBootVolumeWindowsSystemRootFolder(ADRConfigureUtil.getBootVolumeWindowsSystemRootDirectory(adrConfigure));
            request.setBootVolumeGuid(bootVolumeGuidPath);
            request.setBootVolumeWindowsSystemRootFolderGuidPath(bootVolumeWindowsSystemGuidPath);
            request.setEnginePath(CommonUtil.D2DInstallPath);
            request.setDriverPath(driverPath);
            request.setSystemVolumeGuid(adrConfigure.getSystemVolume().getGuidPath());
            request.setSystemVolumeDiskSignature(ADRConfigureUtil.getSystemVolumeDiskSignature(adrConfigure));
            request.setBootVolumeId(ADRConfigureUtil.getBootVolumeId(adrConfigure));
            request.setSystemVolumeId(ADRConfigureUtil.getSystemVolumeId(adrConfigure));
            request.setVmHelperScript(scriptPath);
            // The virtualization type is sent as its enum ordinal, so reordering the
            // VirtualizationType constants changes the value native code receives.
            request.setVirtualType(virtualType.ordinal());
            request.setX86(adrConfigure.isX86());
            request.setSystemVolumePartitionOffset(RepositoryManager.getSystemVolumeOffset(adrConfigure));
            request.setBootVolumePartitionOffset(RepositoryManager.getBootVolumeOffset(adrConfigure));
            request.setOsVersion(adrConfigure.getOSVersion());

            // Depends on the system volume disk signature set a few lines above; moving this call
            // earlier would look up the index with an unset signature.
            request.setSystemVolumeDiskIndex(ADRConfigureUtil.getDiskIndex(adrConfigure,
                    request.getSystemVolumeDiskSignature()));

            msg =
                    FailoverMessage.getResource("FAILOVER_PROCESS_CLOUD_FIND_BOOT_VOLUME",
                            ADRConfigureUtil.getBootVolumeDriveLetter(adrConfigure));
            HACommon.addActivityLogByAFGuid(0, jobID, 1075445765L, new String[] { msg, "", "", "", "" },
                    jobScript.getAFGuid());

            // The native call returns a long that is narrowed to int; 0 means the driver was
            // injected.
            result =
                    (int) BackupService.getInstance()
                            .getNativeFacade().DoCloudDriverInjection(request);

            if (result == 0)
            {
                log.info("Injected the Cloud driver Successfully.");
            }
            else
            {
                msg =
                        FailoverMessage.getResource("FAILOVER_PROCESS_CLOUD_DRIVER_INJECTION_FAIL",
                                ADRConfigureUtil.getBootVolumeDriveLetter(adrConfigure));
                HACommon.addActivityLogByAFGuid(2, jobID, 1075445765L, new String[] { msg, "", "", "", "" },
                        jobScript.getAFGuid());
                // Any nonzero native code is reported to the activity log and normalized to 1 for
                // callers.
                result = 1;
            }

        }
        catch (Exception e)
        {
            // Logs and rethrows, so callers see the original exception; the finally block still
            // disconnects storage.
            log.error(new StringBuilder("....").append(e.getMessage()).toString(), e);
            throw e;
        }
        finally
        {
            // Storage is disconnected once obtained, whether the method returns, fails or throws.
            if (cloudStorageOBJ != null)
            {
                cloudStorageOBJ.disconnect();
            }
        }
        return result;
    }

    /**
     * Picks a session by GUID, or the last one when the GUID is null, gathers a disk per disk
     * snapshot and attaches each to vmID. Returns 0 on success and 1 when the session is missing
     * or a bootable snapshot cannot be found.
     */
    private int attachDisksToInstance(ICloudCompute cloudOBJ,
            String sessionGuid,
            CloudSnapshotInfo snapshotInfo,
            String vmID,
            CloudInfo cloudInfo) throws Exception
    {
        int retvalue = 0;
        List<CloudDisk> createdDisks = new ArrayList<CloudDisk>();
        CloudSnapshotSessionInfo curSession = null;
        // last() takes the final element in the set's ordering and requires at least one session
        // in the catalog.
        CloudSnapshotSessionInfo lastSession = snapshotInfo.getVmSnapshots().last();

        // The do/while(false) only gives the null-GUID case a break target; the break inside the
        // for loop leaves just that loop.
        do
        {
            if (sessionGuid == null)
            {
                curSession = lastSession;
                break;
            }

            for (CloudSnapshotSessionInfo session : snapshotInfo.getVmSnapshots())
            {
                if (session.getSessionGUID().equals(sessionGuid))
                {
                    curSession = session;
                    break;
                }
            }
        }
        while (false);

        if (curSession == null)
        {
            log.error(new StringBuilder("There is no related session ").append(sessionGuid).toString());
            return 1;
        }

        // For the last session the existing volumes are reused by ID and no new disks are created.
        if (curSession.getSessionGUID().equals(lastSession.getSessionGUID()))
        {
            for (final CloudDiskSnapshotInfo snapshot : lastSession.getDiskSnapshots())
            {
                CloudDisk disk = new CloudDisk();
                disk.setVolumeId(snapshot.getVolumeId());
                createdDisks.add(disk);
            }
        }
        else
        {
            // For older sessions a disk is created from each bootable snapshot; when one is
            // missing the loop stops with 1, and the disks created before it are still attached
            // below.
            for (final CloudDiskSnapshotInfo snapshot : curSession.getDiskSnapshots())
            {
                CloudSnapshot cloudSnapshot = VCMCloudManager.existSnapshot(cloudOBJ, snapshot.getbootableSnapshotId());
                if (cloudSnapshot == null)
                {
                    log.error(new StringBuilder("The snapshot ").append(snapshot.getbootableSnapshotId())
                            .append(" doesn't exist.").toString());
                    retvalue = 1;
                    break;
                }

                CloudDisk disk =
                        VCMCloudManager.createDiskWithSnapshot(cloudOBJ, cloudInfo, curSession, snapshot, cloudSnapshot);

                createdDisks.add(disk);

                log.info(new StringBuilder("Created disk ").append(disk.getVolumeId())
                        .append("from snapshot ").append(snapshot.getSnapshotId()).toString());
            }
        }

        // Attaches whatever was collected, including the partial list when a snapshot was missing.
        for (CloudDisk newDisk : createdDisks)
        {
            VCMCloudManager.attachDisk(cloudOBJ, vmID, newDisk.getVolumeId());
        }
        
        return retvalue;
    }

    /**
     * Returns 0 when failover may proceed with the instance stopped or stopping, and 1 when the
     * state is unknown, the instance is terminated, or stopping a running instance threw.
     */
    private int checkInstanceState(ICloudCompute cloudOBJ,
            String vmID,
            String vmName,
            String afGUID) throws Exception
    {
        int retvalue = 1;
        CloudInstanceState instanceState = VCMCloudManager.getInstanceState(cloudOBJ, vmID);

        if (instanceState == null)
        {
            log.error("can't get the instance state.");
            return retvalue;
        }

        switch (instanceState)
        {
            // A running instance is stopped first; only a stop that does not throw lets failover
            // continue, and it is recorded in the activity log.
            case Running:
                log.info(String.format("The state of instance %s is running, stop it", vmID));

                try
                {
                    VCMCloudManager.stopInstance(cloudOBJ, vmID);
                    String msg = FailoverMessage.getResource("FAILOVER_PROCESS_VM_SHUTDOWN", vmName);
                    HACommon.addActivityLogByAFGuid(1,
                            BackupService.getInstance().getNativeFacade().getJobID(),
                            1075445765L, new String[] { msg, "", "", "", "" }, afGUID);
                    retvalue = 0;
                }
                catch (Exception e)
                {
                    log.error(new StringBuilder("Failed to stop instance state ").append(e.getMessage()).toString());
                }
                break;
            // A stop request is sent again for a stopping instance, and failover proceeds even if
            // that request throws.
            case Stopping:
                log.info(String.format("The state of instance %s is stopping", vmID));
                try
                {
                    VCMCloudManager.stopInstance(cloudOBJ, vmID);
                }
                catch (Exception e)
                {
                    log.error(new StringBuilder("Failed to stop instance state ").append(e.getMessage()).toString());
                }
                retvalue = 0;
                break;
            // A terminated instance leaves the result at 1, so executeFailover gives up.
            case Terminated:
                break;
            // Any other state lets failover proceed without action.
            default:
                retvalue = 0;
                break;
        }

        return retvalue;
    }

    /**
     * @param jobID the jobID for record log
     * @param diskMappings the caller's set, filled and returned, so that on an exception the
     *      disks created so far are still in it
     * @throws Exception any exception within this method makes the failover fail.
     */
    private SortedSet<CloudDiskConversion> addVirtualDisks(ICloudCompute cloudOBJ, FailoverJobScript jobScript, SortedSet<Disk> disks, CloudSnapshotSessionInfo curSessionSnapshotInfo,
            String lastSessGuid, CloudInfo cloudInfo, long jobID, SortedSet<CloudDiskConversion> diskMappings) throws
            Exception
    {
        // Each disk from the configuration is matched by signature to a disk snapshot of the
        // current session; only matched disks produce a mapping, and each mapping either reuses an
        // existing volume or a new disk created from a snapshot.
        for (Disk d : disks)
        {
            // The normalized signature is compared case-insensitively against each snapshot's disk
            // signature.
            String diskSig = HACommon.handleGTPDiskSignature(d);
            
            // A new mapping defaults to not reusing a volume; useSnapshot is set only on the
            // branches below.
            CloudDiskConversion cloudDiskMapping = new CloudDiskConversion();
            cloudDiskMapping.disk = d;
            cloudDiskMapping.useConvertedVolume = false;

            try
            {
                log.info(new StringBuilder("Adding virtual disk for ").append(diskSig).toString());

                CloudDiskSnapshotInfo dssInfo = null;

                for (CloudDiskSnapshotInfo tmpDssInfo : curSessionSnapshotInfo.getDiskSnapshots())
                {
                    //snapshot and disk should find the mapping one, in case no snapshot for a disk
                    if (diskSig.equalsIgnoreCase(tmpDssInfo.getDiskSignature()))
                    {
                        dssInfo = tmpDssInfo;
                        break;
                    }
                }

                // A disk without a snapshot is skipped and never added to diskMappings, so the
                // instance gets no volume for it.
                if (dssInfo == null)
                {
                    log.info(String.format(
                            "Not found snapshot for disk %s in current snapshot sessions.",
                            diskSig));
                }
                else
                {
                    log.info(String.format("Found snapshot (%s) for disk %s in snapshots of session %s.",
                            dssInfo.getbootableSnapshotId(),
                            diskSig,
                            curSessionSnapshotInfo.getSessionName()));

                    // Reuse needs both conditions: the current session is the last session and its
                    // volume still exists. Failing over to the latest session whose volume
                    // survives reuses it; an older session, or a deleted volume, gets a new disk
                    // from the bootable snapshot.
                    if (curSessionSnapshotInfo.getSessionGUID().equals(lastSessGuid)
                            && VCMCloudManager.existCloudDisk(cloudOBJ, dssInfo.getVolumeId()))
                    {
                        // The session is last backup session and volume are not deleted, so just attach volume to avoid snapshot.
                        cloudDiskMapping.useConvertedVolume = true;
                        // useConvertedVolume set to true also keeps this volume out of the cleanup
                        // executeFailover runs when adding disks fails.
                        cloudDiskMapping.useSnapshot = false;
                        cloudDiskMapping.cloudDisk = cloudOBJ.getCloudDisk(dssInfo.getVolumeId());
                        log.info(new StringBuilder("For last session. volumeID: ")
                                .append(dssInfo.getVolumeId())
                                .toString());
                    }
                    else
                    {
                        // Otherwise create the disk from the session's bootable snapshot.
                        CloudSnapshot cloudSnapshot = VCMCloudManager.existSnapshot(cloudOBJ, dssInfo.getbootableSnapshotId());
                        // A missing snapshot is only reported in the activity log; execution
                        // continues to createDiskWithSnapshot, and any exception from it reaches
                        // the catch below and ends the loop.
                        if (cloudSnapshot == null)
                        {
                            log.info(String.format("The snapshot %s doesn't exist.", dssInfo.getbootableSnapshotId()));
                            String msg = ReplicationMessage.getResource("REPLICATION_CLOUD_SNAPSHOT_NOT_COMPLETED", dssInfo.getSnapshotId(), "Not exist");
                            HACommon.addActivityLogByAFGuid(0, jobID, 1075445765L, new String[] { msg, "", "", "", "" },
                                    jobScript.getAFGuid());
                        }

                        cloudDiskMapping.useSnapshot = true;
                        cloudDiskMapping.cloudDisk =
                                VCMCloudManager.createDiskWithSnapshot(cloudOBJ, cloudInfo, curSessionSnapshotInfo, dssInfo, cloudSnapshot);
                        log.info(new StringBuilder("Created disk from snapshot : ").append(dssInfo.getbootableSnapshotId()).toString());
                    }

                    // Added to the caller's TreeSet, whose ordering comes from
                    // CloudDiskConversion; a mapping comparing equal to one already present is not
                    // added.
                    diskMappings.add(cloudDiskMapping);
                }
            }
            catch (Exception e)
            {
                // Logs and rethrows; mappings added for earlier disks stay in the caller's set so
                // they can be deleted there.
                log.error(new StringBuilder("Failed to add virtual disk ").append(diskSig).toString());
                log.error(CommonUtil.getExceptionStackMessage(e.getStackTrace()));
                log.error(e.getMessage());
                throw e;
            }
        }

        return diskMappings;
    }

    /**
     * @param jobID the jobID for record log
     * @return 
     *      <b>0</b> means SUCCESS, <b>1</b> means FAIL
     */
    private int attachAndMountAllDisksToInstance(String afGuid, CloudInfo cloudInfo, long jobID, SortedSet<CloudDiskConversion> diskMappings) throws
            Exception
    {
        //check disk signature conficts
        List<String> diskSignatureList = new ArrayList<String>();
        // Only boot and system volume disks take part in the conflict check and the mounting
        // below; data disks go straight to the target instance later.
        for (CloudDiskConversion disk : diskMappings)
        {
            if (disk.disk.isBootVolume() || disk.disk.isSystemVolume())
            {
                diskSignatureList.add(HACommon.handleGTPDiskSignature(disk.disk));
            }
        }

        try
        {
            log.info(new StringBuilder("Check if disks with signature ").append(diskSignatureList.toString()).append(" exist on the proxy instance.").toString());
            // A nonzero result means a disk with one of these signatures already exists on the
            // proxy instance; both that and an exception end with 1 and the same activity log
            // message.
            int checkResult = HAService.getInstance().CheckDiskSignatureConflict(diskSignatureList);
            if (checkResult != 0)
            {
                log.error("There exists disk signature confliction, ");
                String msg = FailoverMessage.getResource("FAILOVER_Error_HYPERV_Mount_Same_Disk");
                HACommon.addActivityLogByAFGuid(2, jobID, 1075445765L, new String[] { msg, "", "", "", "" }, afGuid);

                return 1;
            }
        }
        catch (Exception e)
        {
            log.error("Fails to check disk signature conflict.", e);
            String msg = FailoverMessage.getResource("FAILOVER_Error_HYPERV_Mount_Same_Disk");
            HACommon.addActivityLogByAFGuid(2, jobID, 1075445765L, new String[] { msg, "", "", "", "" }, afGuid);

            return 1;
        }

        //attache cloud disks to proxy instance and get disk path
        for (CloudDiskConversion disk : diskMappings)
        {
            // Same boot-or-system filter as the conflict check, so detachDisksFromProxy later
            // detaches exactly the disks attached here.
            if (!disk.disk.isBootVolume() && !disk.disk.isSystemVolume())
            {
                log.info(new StringBuilder("No need attach as not bootVolume or systemVolume: ").append(disk.cloudDisk.getVolumeId())
                        .toString());
                continue;
            }

            FlashCloudDisk cloudDisk = new FlashCloudDisk();
            cloudDisk.setAfGuid(afGuid);
            cloudDisk.setProxyInstanceID(cloudInfo.proxyInstanceID);
            cloudDisk.setCloudDiskID(disk.cloudDisk.getVolumeId());
            // Cloud disk size is in GB and is turned into bytes with a long multiplication: 40 GB
            // gives 40 × 1073741824 = 42949672960.
            long diskSize = disk.cloudDisk.getSize().longValue() * 1073741824L;
            cloudDisk.setCloudDiskSize(diskSize);
            // The partition type is a numeric string; a non-numeric value throws
            // NumberFormatException, which is not caught here and reaches the caller.
            int partitionType = Integer.parseInt(disk.disk.getPartitionType());
            cloudDisk.setPartitionType(partitionType);
            
            cloudDisk.setDiskSignature(HACommon.handleGTPDiskSignature(disk.disk));
            cloudDisk.setDiskSearchMethod(1);

            String msg = String.format(
                    "Attaching disk (%s, size %s GB, type %d, search method %d) to the proxy instance",
                    cloudDisk.getCloudDiskID(), disk.cloudDisk.getSize().toString(), partitionType,
                    cloudDisk.getDiskSearchMethod());
            log.info(msg);
            try
            {
                // Attaches and mounts the disk on the proxy and stores its local path in the
                // mapping; on failure it returns 1 at once, and any disks already attached stay
                // there until the caller detaches them.
                disk.diskPath = HAService.getInstance().getDiskPathforCloudDisk(cloudDisk);
                log.info(new StringBuilder("Disk path on the proxy instance is ").append(disk.diskPath).toString());
            }
            catch (Exception e)
            {
                log.error(new StringBuilder("Fails to mount disk and get disk path ").append(disk.cloudDisk.getVolumeId())
                        .toString(), e);
                msg = ReplicationMessage.getResource("REPLICATION_RET_MSG", e.getMessage());
                HACommon.addActivityLogByAFGuid(2, jobID, 1075445765L, new String[] { msg, "", "", "", "" }, afGuid);
                return 1;
            }
        }

        //we are good
        return 0;
    }
    
    /**
     * @param jobID job id is for log.
     * @return always true; detach failures are only logged.
     */
    private boolean detachDisksFromProxy(ICloudCompute cloudOBJ, String afGuid, String proxyInstanceID, long jobID, SortedSet<CloudDiskConversion> diskMappings) throws Exception
    {
        // A null set counts as nothing to detach.
        if(diskMappings == null)
        {
            return true;
        }
        
        // Each detach has its own try block, so one failure does not stop the remaining disks from
        // being detached.
        for (CloudDiskConversion disk : diskMappings)
        {
            try
            {
                if (!disk.disk.isBootVolume() && !disk.disk.isSystemVolume())
                {
                    log.info(new StringBuilder("No need detach as not bootVolume or systemVolume: ").append(disk.cloudDisk.getVolumeId()).toString());
                    continue;
                }
                
                // Only the boot and system volumes mounted by attachAndMountAllDisksToInstance are
                // detached from the proxy.
                VCMCloudManager.detachDisk(cloudOBJ, proxyInstanceID, disk.cloudDisk.getVolumeId(), false);
                log.info(new StringBuilder("Detached ").append(disk.cloudDisk.getVolumeId()).append(" from ").append(proxyInstanceID).toString());
            }
            catch (Exception e)
            {
                log.error(new StringBuilder("Fail to detach disk from proxy: ").append(proxyInstanceID).toString(), e);
            }
        }

        return true;
    }

    /**
     * Returns 0 only after the instance has been started; any handled failure returns 1. The
     * string jobID appears only in logs, while activity log and alert entries use the native job
     * ID.
     */
    public int executeFailover(String jobID, FailoverJobScript jobScript, String sessionGuid, boolean isAutoFailover) throws
            Exception
    {
        log.info(new StringBuilder("Begin to do failover for sessionGuid ").append(sessionGuid).append(" with jobID ")
                .append(jobID).toString());
        // Automatic failover ignores the requested session, so the last session in the catalog is
        // used.
        if (isAutoFailover)
        {
            sessionGuid = null;
        }

        
        // This native job ID is used for every activity log entry and alert of this run.
        long lJobID = BackupService.getInstance().getNativeFacade().getJobID();
        int retvalue = 1;
        ICloudCompute cloudOBJ = null;
        ICloudStorage cloudStorageOBJ = null;
        
        try
        {
            // Only the first failover mechanism is used, so the list must not be empty.
            CloudInfo cloudInfo = getCloudInfo(jobScript.getAFGuid(), jobScript.getFailoverMechanism().get(0));

            if (cloudInfo == null)
            {
                log.error("VMInfo is null!!! Can not proceed without hostname,username,password....");
                return retvalue;
            }
            cloudOBJ = VCMCloudManager.getCloudManger(jobScript);
            cloudStorageOBJ = VCMCloudManager.getCloudStorage(jobScript);
            // Compute and storage are both required; the finally block disconnects whichever one
            // was obtained.
            if (cloudOBJ == null || cloudStorageOBJ == null)
            {
                log.error(new StringBuilder("Can't get the cloud object. job id is ")
                        .append(jobID).toString());
                return retvalue;
            }

            String prefix = VCMCloudManager.getCloudSnapshotStoragePrefix(jobScript);

            // The snapshot catalog, listing sessions and their per-disk snapshots, is read from
            // storage under the job's prefix.
            CloudSnapshotModelManager cloudSnapshotMgr = new CloudSnapshotModelManager(cloudStorageOBJ, prefix);

            CloudSnapshotInfo snapshotInfo = cloudSnapshotMgr.getSnapshotInfo();

            if (snapshotInfo == null)
            {
                log.error("can't get the snapshot infomation.");
                return retvalue;
            }

            String vmID = snapshotInfo.getVmId();
            String vmName = snapshotInfo.getVmName();
            // The VM name is stored in cloudInfo, which is passed to later disk and network calls.
            cloudInfo.vmName = vmName;

            // The instance must be stopped or stopping before its disks are detached and replaced.
            if (checkInstanceState(cloudOBJ, vmID, vmName, jobScript.getAFGuid()) != 0)
            {
                return retvalue;
            }

            //remove previous vm's disks
            try
            {
                //if the last session's disk is the same with attached one and this attach is for a previous 
                //session, we shouldn't delete attached disks
                
                //get attached disks
                boolean needDelete = true;
                // Only the first disk snapshot of the last session is checked against the attached
                // devices; if its volume is attached, disks are detached but not deleted so
                // addVirtualDisks can reuse them.
                CloudSnapshotSessionInfo lastSession = snapshotInfo.getVmSnapshots().last();
                List<CloudBlockDeviceMapping> devices = VCMCloudManager.getInstanceDevices(cloudOBJ, vmID);
                if (devices == null)
                {
                    log.error("Cant' get the instance devices.");
                    return retvalue;
                }

                for (CloudBlockDeviceMapping device : devices)
                {
                    if (lastSession.getDiskSnapshots().first().getVolumeId().equals(device.getVolumeId()))
                    {
                        needDelete = false;
                        log.info("The last session's volumes are attached to instance, just detach but not delete.");
                        break;
                    }
                }
                
                // With no attached devices there is nothing to detach.
                if (!devices.isEmpty())
                {
                    //delete or detach depends on needDelete.
                    VCMCloudManager.DetachAllDisksFromInstance(cloudOBJ, vmID, needDelete);
                    log.info("Detached all disks from instance.");
                }
            }
            catch (Exception e)
            {
                // Failures while clearing old disks are printed and ignored; failover goes on with
                // whatever is still attached.
                e.printStackTrace();
            }

            // add disks for specific session, if sessionGUID is null, create disk from last session.
            SortedSet<CloudConversionManager.CloudDiskConversion> diskMappings = new TreeSet<CloudDiskConversion>();

            CloudSnapshotSessionInfo curSession = null;
            VMSnapshotsInfo snapshotForD2DSession = null;
            try
            {
                // Same session selection as attachDisksToInstance: a null GUID means the last
                // session, otherwise the session whose GUID matches.
                CloudSnapshotSessionInfo lastSession = snapshotInfo.getVmSnapshots().last();

                do
                {
                    if (sessionGuid == null)
                    {
                        curSession = lastSession;
                        break;
                    }

                    for (CloudSnapshotSessionInfo session : snapshotInfo.getVmSnapshots())
                    {
                        if (session.getSessionGUID().equals(sessionGuid))
                        {
                            curSession = session;
                            break;
                        }
                    }
                }
                while (false);

                if (curSession != null)
                {
                    log.info(String.format("Found session %s.", curSession.getSessionName()));
                    // Wraps the session name and GUID so configureBootableSession can find the
                    // same configuration file later; the other two arguments are not needed here.
                    snapshotForD2DSession = new VMSnapshotsInfo(curSession.getSessionName(), curSession.getSessionGUID(), null, 0);

                    String remoteFile = new StringBuilder(String.valueOf(snapshotForD2DSession.getSessionName())).append("-")
                            .append(snapshotForD2DSession.getSessionGuid()).append("-")
                            .append("AdrConfigure.xml").toString();

                    InputStream fileStream = VCMCloudManager.getFileFromStorage(cloudStorageOBJ, prefix, remoteFile);

                    ADRConfigure adrConfigure = ADRConfigureFactory.parseADRConfigureXML(fileStream);

                    SortedSet<Disk> disks = adrConfigure.getDisks();

                    // Runs before the disks are mapped; the boot and system flags tested later on
                    // these Disk objects come from this configuration.
                    ADRConfigureUtil.updateDiskWithSystemBootVolumeInfo(adrConfigure);

                    // Passes the last session's GUID so addVirtualDisks can decide whether the
                    // volumes can be reused.
                    diskMappings = addVirtualDisks(cloudOBJ, jobScript, disks, curSession, lastSession.getSessionGUID(), cloudInfo, lJobID, diskMappings);
                }
                else
                {
                    // With no matching session diskMappings stays empty and the check below ends
                    // the failover.
                    log.error(new StringBuilder("There is no related session ").append(sessionGuid)
                            .toString());
                }

            }
            catch (Exception e)
            {
                log.error("Failed in adding disks.", e);
                // addVirtualDisks fills the caller's set, so the disks it created before the
                // failure are deleted here; reused volumes of the last session are kept.
                for (CloudDiskConversion disk : diskMappings)
                {
                    // Reused volumes of the last session are skipped so the cleanup never deletes
                    // existing data.
                    if (disk.useConvertedVolume) continue;
                    try
                    {
                        VCMCloudManager.deleteDisk(cloudOBJ, disk.cloudDisk.getVolumeId());
                    }
                    catch (Exception e2)
                    {
                        log.error(new StringBuilder("Failed to delete disk ").append(disk.cloudDisk.getVolumeId()).toString(), e2);
                    }
                }

                // Returns 1 after cleanup; cleanup failures are only logged per disk.
                return retvalue;
            }

            // Also reached when no configured disk had a matching snapshot.
            if (diskMappings == null || diskMappings.isEmpty())
            {
                log.error("Not get disk for PowerOn");
                return retvalue;
            }

            /*
             * update network interfaces if necessary.
             */
            boolean needInjection = false;
            try
            {
                // All existing network interfaces are removed first; a failure is recorded in the
                // activity log and failover continues.
                VCMCloudManager.removeNetworkinterfaces(cloudOBJ, vmID);
            }
            catch (Exception e)
            {
                log.error(new StringBuilder("Failed to remove network interface card. VM name is ")
                        .append(vmName).toString(), e);
                String msg =
                        FailoverMessage.getResource("FAILOVER_Error_VIRTUAL_NETWORK_NOTAVAILABLE", e.getMessage(),
                                jobScript.getProductionServerName());
                HACommon.addActivityLogByAFGuid(1, lJobID, 1075445765L, new String[] { msg, "", "", "", "" },
                        jobScript.getAFGuid());
            }

            // power on with ip settings
            if (jobScript.isPowerOnWithIPSettings() || sessionGuid == null)
            {
                log.info("isPowerOnWithIPSettings are setting or auto failover ");
                List<IPSetting> ipSettings = new ArrayList<IPSetting>();
                if (jobScript.getIpSettings() != null && jobScript.getIpSettings().size() > 0)
                {
                    ipSettings = jobScript.getIpSettings();

                    // The job script is saved only when it carries explicit IP settings, not when
                    // they were gathered from adapters.
                    HAService.getInstance().setFailoverJobScript(jobScript);
                    log.info("Saved IpSettings to failoverjob script file ");
                }
                else if (jobScript.getFailoverMechanism() != null
                        && jobScript.getFailoverMechanism().size() > 0)
                {
                    Virtualization virtualInfo = jobScript.getFailoverMechanism().get(0);
                    if (virtualInfo.getNetworkAdapters() != null && virtualInfo.getNetworkAdapters().size() > 0)
                    {
                        List<NetworkAdapter> networkAdapters = virtualInfo.getNetworkAdapters();
                        for (NetworkAdapter networkAdapter : networkAdapters)
                        {
                            if (networkAdapter.getIpSettings() != null
                                    && networkAdapter.getIpSettings().size() > 0)
                            {
                                IPSetting ipSetting = networkAdapter.getIpSettings().get(0);

                                ipSettings.add(ipSetting);
                            }
                        }
                    }
                }

                try
                {
                    if (ipSettings != null && ipSettings.size() > 0)
                    {
                        // Device 0 keeps the instance's first adapter; each later setting gets a
                        // new interface, so three settings add interfaces for device IDs 1 and 2.
                        for (int deviceId = 0; deviceId < ipSettings.size(); ++deviceId)
                        {
                            if (deviceId == 0)
                            {
                                log.info("The first network adapter have no need to attach/detach when Poweron");
                            }
                            else
                            {
                                IPSetting ipSetting = ipSettings.get(deviceId);
                                List<IPAddressInfo> ipAddresses = new ArrayList<IPAddressInfo>();
                                for (IPAddressInfo ipAddress : ipSetting.getIpAddresses())
                                {
                                    ipAddresses.add(ipAddress);
                                    log.info(new StringBuilder("Private ip: ").append(ipAddress.getIp())
                                            .toString());
                                }

                                // A static address on an additional adapter requires driver
                                // injection before power-on.
                                if (!ipSetting.isDhcp())
                                {
                                    needInjection = true;
                                    log.info(new StringBuilder("Driver injection is required when poweron for session").append(
                                            sessionGuid).toString());
                                }
                                //add new network interfaces with new ip settings
                                log.info(new StringBuilder("Add network interface with subnet id ").append(ipSetting.getSubnetId())
                                        .toString());
                                VCMCloudManager.addNetworkinterface(cloudOBJ, vmID, cloudInfo, deviceId, ipSetting.getSubnetId(),
                                        ipAddresses);
                            }
                        }
                        //a single network adapter needs no driver injection
                        if (ipSettings.size() == 1)
                        {
                            needInjection = false;
                            log.info("Only one network adapter, don't do driver injection");
                        }
                    }
                }
                catch (Exception e)
                {
                    // A network failure is recorded in the activity log and failover continues;
                    // needInjection keeps any value set before the exception.
                    log.error(new StringBuilder("Failed to change network interface card. VM name is ")
                            .append(vmName).toString(), e);
                    String msg =
                            FailoverMessage.getResource("FAILOVER_Error_VIRTUAL_NETWORK_NOTAVAILABLE", e.getMessage(),
                                    jobScript.getProductionServerName());
                    HACommon.addActivityLogByAFGuid(1, lJobID, 1075445765L, new String[] { msg, "", "", "", "" },
                            jobScript.getAFGuid());
                }
            }

            //do driver injection to make sure mac address and IP address
            if (needInjection)
            {
                try
                {
                    //attach boot and system disks to the proxy instance and mount them to get disk paths
                    retvalue = attachAndMountAllDisksToInstance(jobScript.getAFGuid(), cloudInfo, lJobID, diskMappings);
                    if (retvalue != 0)
                    {
                        log.error("Failed to attach and mount disks.");
                        return retvalue;
                    }
                    
                    //do driver injection
                    if (curSession != null)
                    {
                        // A nonzero result is only logged; failover still powers the instance on,
                        // and the result is later overwritten with 0.
                        retvalue = configureBootableSession(jobScript.getAFGuid(), jobScript, snapshotForD2DSession, lJobID);
                        if (retvalue != 0)
                        {
                            log.error(new StringBuilder("Failed to configure the bootable session:").append(
                                    snapshotForD2DSession.getSessionName()).toString());
                        }
                    }
                    else
                    {
                        log.error(new StringBuilder("There is no related session ").append(sessionGuid)
                                .toString());
                    }
                }
                catch (Exception e)
                {
                    // Any exception during injection is logged and swallowed, so power-on still
                    // proceeds.
                    log.error(new StringBuilder("Fail to configure network information for ").append(sessionGuid).toString(), e);
                }
                finally
                {
                    //detach the converted volumes from the proxy instance.
                    detachDisksFromProxy(cloudOBJ, jobScript.getAFGuid(), cloudInfo.proxyInstanceID, lJobID, diskMappings);
                }
            }

            //attach disks for REAL power on
            for (CloudDiskConversion diskMap : diskMappings)
            {
                // Every mapping, data disks included, is attached to the target instance; an
                // exception here ends the failover in the outer catch.
                VCMCloudManager.attachDisk(cloudOBJ, vmID, diskMap.cloudDisk.getVolumeId());
            }

            //power on instance
            String elasticIP = null;
            if (jobScript.isPowerOnWithIPSettings())
            {
                log.info("PowerOn with elastic IP in network configuration");
                // The public IP from cloudInfo is used only when power-on with IP settings is set;
                // otherwise null is passed.
                elasticIP = cloudInfo.publicIp;
            }
            VCMCloudManager.startInstance(cloudOBJ, vmID, elasticIP);
            String msg = FailoverMessage.getResource("FAILOVER_PROCESS_VM_POWER_ON", vmName);
            HACommon.addActivityLogByAFGuid(0, lJobID, 1075445765L, new String[] { msg, "", "", "", "" },
                    jobScript.getAFGuid());

            // Set only after the instance has been started, so any earlier exception keeps the
            // result at 1.
            retvalue = 0;

        }
        catch (Exception e)
        {
            log.error("executeFailover failed!", e);
            //log exception
            log.error(e.getMessage(), e);
            String msg = FailoverMessage.getResource("FAILOVER_PROCESS_VM_POWER_ON_FAIL", e.getMessage());
            // Failover failure raises an alert mail and an activity log entry carrying the
            // exception message.
            HAService.getInstance().sendAlertMail(jobScript.getAFGuid(), lJobID, AlertType.FailoverFailure, msg);

            HACommon.addActivityLogByAFGuid(2, lJobID, 1075445765L, new String[] { msg, "", "", "", "" },
                    jobScript.getAFGuid());
        }
        finally
        {
            // Disconnect errors are ignored so they cannot replace the result or the original
            // exception.
            if (cloudOBJ != null)
            {
                try
                {
                    cloudOBJ.disconnect();
                }
                catch (Exception e)
                {

                }
            }
            if (cloudStorageOBJ != null)
            {
                try
                {
                    cloudStorageOBJ.disconnect();
                }
                catch (Exception e)
                {

                }
            }
        }

        return retvalue;
    }

    /**
     * Builds "<install path>\CloudDrivers\<driver folder>\", adding a backslash after the install
     * path if needed, creates it when missing and returns its absolute path. With install path
     * "C:\P" and folder "X" the folder is "C:\P\CloudDrivers\X".
     */
    protected String getCloudDriverFullPath()
    {

        String path = CommonUtil.D2DInstallPath;
        if (!path.endsWith("\\"))
        {
            path = new StringBuilder(path).append("\\").toString();
        }

        path =
                new StringBuilder(path).append("CloudDrivers\\").append(cloudDriverFolderName()).append("\\").toString();
        File driverPath = new File(path);
        if (!driverPath.exists())
        {
            // The result of mkdirs is not checked; prepareForDriverInject decides whether
            // injection can go on.
            driverPath.mkdirs();
        }

        return driverPath.getAbsolutePath();
    }

    /**
     * @return folder name for it's own driver
     */
    protected abstract String cloudDriverFolderName();
    
    /**
     * Prepares the driver folder before driver injection.
     * @return false if driver injection cannot proceed
     */
    protected abstract boolean prepareForDriverInject(String driverPath);

    /**
     * @return cloud basic information
     */
    protected abstract CloudInfo getCloudInfo(String afGuid, Virtualization virt);    
}
