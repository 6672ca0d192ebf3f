/*
 * Reads backup information for a CIFS backup configuration and turns the native results into
 * web-service data objects. Callers share the one instance returned by getInstance. Both query
 * methods work the same way: they take domain, user and password from getCONN_INFO, call the
 * native facade with the UUID of the first node in the CIFS node list, and then convert the
 * result. The summary method also adds schedule, retention, merge-time and license details. For
 * destinations where isD2dOrRPSDestType is false, it also adds the health and running state of the
 * data store, which it asks the remote RPS service for.
 */
package com.ca.arcflash.webservice.service.extend;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.rps.webservice.data.datastore.DataStoreHealthStatus;
import com.ca.arcflash.rps.webservice.data.datastore.DataStoreRunningState;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreStatusListElem;
import com.ca.arcflash.rps.webservice.data.host.RpsHost;
import com.ca.arcflash.rps.webservice.endpoint.IRPSService4D2D;
import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.data.BackupInformationSummary;
import com.ca.arcflash.webservice.data.LicInfo;
import com.ca.arcflash.webservice.data.RPSInfo;
import com.ca.arcflash.webservice.data.RpsDataStoreHealthStatus;
import com.ca.arcflash.webservice.data.backup.extend.CIFSBackupConfig;
import com.ca.arcflash.webservice.data.restore.RecoveryPoint;
import com.ca.arcflash.webservice.jni.model.JBackupInfo;
import com.ca.arcflash.webservice.jni.model.JBackupInfoSummary;
import com.ca.arcflash.webservice.service.AbstractBackupService;
import com.ca.arcflash.webservice.service.BaseService;
import com.ca.arcflash.webservice.service.ServiceException;
import com.ca.arcflash.webservice.service.VSphereMergeService;
import com.ca.arcflash.webservice.service.internal.BackupSummaryConverter;
import com.ca.arcflash.webservice.service.internal.RecoveryPointConverter;
import com.ca.arcflash.webservice.service.rps.RPSServiceProxyManager;

import java.util.Date;

import javax.xml.ws.soap.SOAPFaultException;

import org.apache.log4j.Logger;

public final class CIFSService extends BaseService {
    private final static Logger logger = Logger.getLogger(CIFSService.class);
    /**
     * Created eagerly when the class loads. The private constructor leaves this field as the only
     * way to get the service.
     */
    private static final CIFSService instance = new CIFSService();
    /**
     * The converters are created once per instance and reused on every call.
     */
    protected RecoveryPointConverter recoveryPointConverter = new RecoveryPointConverter();
    protected BackupSummaryConverter backupSummaryConverter = new BackupSummaryConverter();

    private CIFSService() {
    }

    public static CIFSService getInstance() {
        return instance;
    }

    /**
     * Returns null for a null config. Any other failure, including a Throwable such as an Error or
     * an empty node list, is logged and replaced by the fault from generateInternalErrorAxisFault,
     * so the cause does not reach the caller.
     */
    public RecoveryPoint[] getCIFSRecentBackupsByServerTime(int backupType, int backupStatus,
            Date fromDate, Date toDate, boolean needBackupPathExist, CIFSBackupConfig cifsBackupConfig)
            throws ServiceException {

        logger.debug("getRecentBackupsByServerTime(int) - start"); //$NON-NLS-1$

        try {
            if (cifsBackupConfig == null) {
                return null;
            }
            // fill the connection information
            AbstractBackupService.CONN_INFO connInfo = this.getCONN_INFO(cifsBackupConfig);
            // The path is the config's own destination, but the node UUID comes from element 0 of
            // the CIFS node list. An empty list throws here and ends up as the internal fault.
            JBackupInfo[] jBackInfoArr = this.getNativeFacade()
                    .getRecentBackupsByServerTime(cifsBackupConfig.getDestination(),
                            connInfo.getDomain(), connInfo.getUserName(), connInfo.getPwd(),
                            backupType, backupStatus, fromDate, toDate,
                            cifsBackupConfig.getCIFSNodeList().get(0).getNodeUUID());
            // The retention policy's backup-set flag tells the converter how to build the recovery
            // points.
            RecoveryPoint[] recoveryPointArr = this.recoveryPointConverter
                    .convert2RecoveryPointsFromBackupInfo(jBackInfoArr,
                            cifsBackupConfig.getRetentionPolicy().isUseBackupSet());
            // Checking the level first avoids converting the whole array to a string when debug
            // logging is off.
            if (logger.isDebugEnabled()) {
                logger.debug(StringUtil
                        .convertArray2String(jBackInfoArr));
            }
            logger.debug("getRecoveryPoints - end"); //$NON-NLS-1$
            return recoveryPointArr;

        } catch (Throwable e) {
            logger.error("getRecoveryPoints()", e); //$NON-NLS-1$
            throw this.generateInternalErrorAxisFault();
        }
    }

    public AbstractBackupService.CONN_INFO getCONN_INFO(CIFSBackupConfig cifsBackupConfig) {

        AbstractBackupService.CONN_INFO info = new AbstractBackupService.CONN_INFO();

        if (cifsBackupConfig != null) {

            String domain = "";
            String userName = cifsBackupConfig.getUserName();
            String pwd = "";
            // The password is only read when the user name has non-blank text. A blank user name
            // leaves the password empty.
            if ((userName != null) && (userName.trim().length() > 0)) {
                userName = userName.trim();
                int index = userName.indexOf("\\");
                // The check is greater than 0, not greater than or equal, so a leading backslash
                // does not give an empty domain.
                if (index > 0) {
                    domain = userName.substring(0, index);
                    userName = userName.substring(index + 1);
                }
                pwd = cifsBackupConfig.getPassword();
            }

            info.setDomain(domain);
            info.setUserName(userName);
            info.setPwd(pwd);
        }

        // Whatever path was taken, including a null config, every field still null is set to an
        // empty string before the native facade gets it.
        if (info.getDomain() == null) {
            info.setDomain(""); //$NON-NLS-1$
        }
        if (info.getUserName() == null) {
            info.setUserName(""); //$NON-NLS-1$
        }
        if (info.getPwd() == null) {
            info.setPwd(""); //$NON-NLS-1$
        }

        return info;
    }

    /**
     * Unlike getCIFSRecentBackupsByServerTime, the destination path here comes from the first CIFS
     * node, not from the config itself. Any failure is logged and turned into the internal fault.
     */
    public BackupInformationSummary getCIFSBackupInformationSummaryWithLicInfo(CIFSBackupConfig cifsBackupConfig)
            throws ServiceException {

        logger.debug("getBackupInformationSummaryWithLicInfo() - start");

        try {

            if (cifsBackupConfig == null) {
                return null;
            }

            // fill the connection information
            AbstractBackupService.CONN_INFO connInfo = this.getCONN_INFO(cifsBackupConfig);
            // get cifs backup destination information
            JBackupInfoSummary jBackupInfo = this.getNativeFacade().GetBackupInfoSummary(
                    cifsBackupConfig.getCIFSNodeList().get(0).getDestination(),
                    connInfo.getDomain(),
                    connInfo.getUserName(), connInfo.getPwd(),
                    false,
                    cifsBackupConfig.getCIFSNodeList().get(0).getNodeUUID());
            BackupInformationSummary returnBackupInformationSummary = backupSummaryConverter
                    .convert(jBackupInfo);

            // Any backup data format above 0 counts as advanced. For example, 0 gives false and 1
            // gives true.
            returnBackupInformationSummary
                    .setAdvanced(cifsBackupConfig.getBackupDataFormat() > 0 ? true : false);
            returnBackupInformationSummary
                    .setAdvanceSchedule(cifsBackupConfig.getAdvanceSchedule());
            // Without this null check, isPeriodEnabled would throw. Without an advanced schedule,
            // period-enabled keeps whatever value the converter set.
            if (cifsBackupConfig.getAdvanceSchedule() != null) {
                returnBackupInformationSummary.setPeriodEnabled(cifsBackupConfig
                        .getAdvanceSchedule().isPeriodEnabled());
            }
            // The RPS part runs only when isD2dOrRPSDestType is false.
            if (!cifsBackupConfig.isD2dOrRPSDestType()) {
                // get RPS DataStore Health status
                RpsHost rpsHost = cifsBackupConfig.getBackupRpsDestSetting().getRpsHost();
                // These defaults stay in place if the client is null or the remote calls fail, so
                // the summary still comes back with an UNKNOWN health value.
                DataStoreHealthStatus dsHealth = DataStoreHealthStatus.UNKNOWN;
                DataStoreStatusListElem[] source = null;
                boolean bNotExist = false;

                try {
                    // The protocol string comes from the host's isHttpProtocol flag: "http" when
                    // it is true, otherwise "https".
                    IRPSService4D2D RPSServiceClient = RPSServiceProxyManager.getRPSServiceClient(
                            rpsHost.getRhostname(),
                            rpsHost.getUsername(), rpsHost.getPassword(),
                            rpsHost.getPort(),
                            rpsHost.isHttpProtocol() ? "http" : "https", //$NON-NLS-1$ //$NON-NLS-2$
                            rpsHost.getUuid());

                    if (RPSServiceClient != null) {
                        dsHealth = RPSServiceClient.getDataStoreHealthStatus(cifsBackupConfig
                                .getBackupRpsDestSetting().getRPSDataStore());
                        source = RPSServiceClient
                                .getDataStoreStatus(cifsBackupConfig.getBackupRpsDestSetting()
                                        .getRPSDataStore());
                    }

                } catch (Exception e) {
                    logger.error("Failed to get data store status", e);
                    // a session timeout fault means the data store no longer exists
                    if (e instanceof SOAPFaultException) {
                        SOAPFaultException se = (SOAPFaultException) e;
                        // Only a SOAP fault whose code matches the session-timeout code, ignoring
                        // case, sets bNotExist. Other exceptions are logged and leave both health
                        // and state unknown.
                        if (se.getFault().getFaultCode()
                                .equalsIgnoreCase(
                                        FlashServiceErrorCode.Common_ServiceSessionTimeout)) {
                            bNotExist = true;
                        }
                    }
                }

                // Maps each of the four handled data-store health values to the matching summary
                // value.
                switch (dsHealth) {
                case UNKNOWN:
                    returnBackupInformationSummary
                            .setDsHealth(RpsDataStoreHealthStatus.UNKNOWN);
                    break;
                case RED:
                    returnBackupInformationSummary
                            .setDsHealth(RpsDataStoreHealthStatus.RED);
                    break;
                case YELLOW:
                    returnBackupInformationSummary
                            .setDsHealth(RpsDataStoreHealthStatus.YELLOW);
                    break;
                case GREEN:
                    returnBackupInformationSummary
                            .setDsHealth(RpsDataStoreHealthStatus.GREEN);
                    break;
                }

                DataStoreRunningState runningState = DataStoreRunningState.UNKNOWN;
                // Only the first status element is read; an empty array leaves the state unknown.
                if ((source != null) && (source.length > 0) && (source[0] != null)) {
                    // The status element's overall status is cast to int and parsed into a running
                    // state.
                    runningState = DataStoreRunningState.parseInt((int) source[0]
                            .getDataStoreStatus().getOverallStatus());
                } else if (bNotExist) {
                    // DELETED is used only when no status array was read and the lookup failed
                    // with the session-timeout fault.
                    runningState = DataStoreRunningState.DELETED;
                }
                returnBackupInformationSummary.setDsRunningState(runningState);

                // The RPS details come straight from the destination setting, whatever the outcome
                // of the remote calls.
                RPSInfo rpsinfo = new RPSInfo();
                rpsinfo.setRpsHostName(cifsBackupConfig.getBackupRpsDestSetting().getRpsHost()
                        .getRhostname());
                rpsinfo.setRpsPolicy(cifsBackupConfig.getBackupRpsDestSetting().getRPSPolicy());
                rpsinfo.setRpsDataStore(cifsBackupConfig.getBackupRpsDestSetting()
                        .getRPSDataStoreDisplayName());
                rpsinfo.setRpsDataStoreGuid(cifsBackupConfig.getBackupRpsDestSetting()
                        .getRPSDataStore());
                returnBackupInformationSummary.setRpsInfo(rpsinfo);
            }

            // get merge job scheduled time information
            String scheduledTime = VSphereMergeService.getInstance().getMergeScheduleTime(
                    cifsBackupConfig.getCIFSNodeList().get(0).getNodeUUID());
            // The merge schedule time is looked up by the first node's UUID and stored even when
            // it is null.
            returnBackupInformationSummary.setMergeJobScheduleTime(scheduledTime);

            // With backup sets, the retention count is the backup-set count. Otherwise it is the
            // config's retention count, and the in-schedule flag is also set.
            boolean isUseBackupSet = cifsBackupConfig.getRetentionPolicy().isUseBackupSet();
            if (!isUseBackupSet) {
                returnBackupInformationSummary.setRetentionCount(cifsBackupConfig
                        .getRetentionCount());
                if (scheduledTime != null) {
                    // In-schedule is true only for the exact text "showManualMerge". A null time
                    // leaves the flag as the converter set it.
                    if (scheduledTime.equals("showManualMerge")) //$NON-NLS-1$
                    {
                        returnBackupInformationSummary.setInSchedule(true);
                    } else {
                        returnBackupInformationSummary.setInSchedule(false);
                    }
                }
            } else {
                returnBackupInformationSummary.setRetentionCount(cifsBackupConfig
                        .getRetentionPolicy().getBackupSetCount());
            }
            returnBackupInformationSummary.setBackupSet(isUseBackupSet);
            returnBackupInformationSummary.setBackupDestination(cifsBackupConfig.getDestination());
            // The license information comes from the native facade itself, not from the config.
            LicInfo licInfo = this.getNativeFacade().getLicInfo();
            returnBackupInformationSummary.setLicInfo(licInfo);

            if (logger.isDebugEnabled()) {
                logger.debug(StringUtil
                        .convertObject2String(returnBackupInformationSummary));
                if (returnBackupInformationSummary != null) {
                    logger.debug(StringUtil.convertObject2String(returnBackupInformationSummary
                            .getDestinationCapacity()));
                    logger.debug(StringUtil.convertObject2String(returnBackupInformationSummary
                            .getRecentFullBackup()));
                    logger.debug(StringUtil
                            .convertObject2String(returnBackupInformationSummary
                                    .getRecentIncrementalBackup()));
                    logger.debug(StringUtil.convertObject2String(returnBackupInformationSummary
                            .getRecentResyncBackup()));
                    logger.debug(StringUtil.convertObject2String(returnBackupInformationSummary
                            .getLicInfo()));
                }
            }
            logger.debug("getBackupInformationSummaryWithLicInfo() - end"); //$NON-NLS-1$
            return returnBackupInformationSummary;
        } catch (Throwable e) {
            // Throwable is caught, so Errors are also logged and rethrown as the internal fault.
            logger.error("getBackupInformationSummaryWithLicInfo()", e); //$NON-NLS-1$
            throw this.generateInternalErrorAxisFault();
        }
    }
}
