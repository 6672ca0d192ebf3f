/*
 * Supplies the replication feature's user-facing text. It defines numeric activity-log codes in
 * the 0x4000 range and string keys whose values name entries in a resource bundle. That bundle is
 * loaded once, when the class initializes, using the server locale, and every lookup method reads
 * from that one shared bundle. getResource returns either the raw entry or a String.format result.
 * getMonitorServiceErrorString builds its key from a private prefix plus a caller's code and
 * returns null when no such entry exists. getReplicationDestType turns a Protocol value into a
 * localized destination-type label.
 */
package com.ca.arcflash.webservice.replication;

import com.ca.arcflash.common.DataFormatUtil;
import com.ca.arcflash.jobscript.replication.Protocol;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Holds only static constants and static lookup methods, so there is no instance state and nothing
 * has to be created or set up before use; the first access to the class loads the bundle.
 */
public class ReplicationMessage
{

    /**
     * AFRES_AFREPC and AFRES_AFREPC_JOB_START share the value 0x4000 (16384), so comparing a code
     * against these two constants cannot tell them apart.
     */
    public static final long AFRES_AFREPC = 0x4000L;
    public static final long AFRES_AFREPC_JOB_START = 0x4000L;
    /**
     * From here the codes rise by one each, up to 0x4016 (16406) for AFRES_AFREPC_WINDOWS_ERROR. A
     * new code placed in this sequence must not reuse a value already taken.
     */
    public static final long AFRES_AFREPC_SRC_DES = 0x4001L;
    public static final long AFRES_AFREPC_JOB_FINISHED = 0x4002L;
    public static final long AFRES_AFREPC_JOB_FAILED = 0x4003L;
    /**
     * 0x4004 is 16388 in decimal, which is the number in the string key AFRES_AFREPC_16388 further
     * down.
     */
    public static final long AFRES_AFREPC_JOB_CANCELED = 0x4004L;
    /**
     * 0x4005 is 16389 in decimal, which is the number in the string key AFRES_AFREPC_16389 further
     * down.
     */
    public static final long AFRES_AFREPC_JOB_SUMMARY = 0x4005L;
    public static final long AFRES_AFREPC_SESS_SKIP = 0x4006L;
    public static final long AFRES_AFREPC_SOCK_CONN_SUCC = 0x4007L;
    public static final long AFRES_AFREPC_SHAR_CONN_SUCC = 0x4008L;
    public static final long AFRES_AFREPC_SOCK_CONN_FAILED = 0x4009L;
    public static final long AFRES_AFREPC_SHAR_CONN_FAILED = 0x400AL;
    public static final long AFRES_AFREPC_SOCK_FAIL_AUTH = 0x400BL;
    public static final long AFRES_AFREPC_SRC_INFO = 0x400CL;
    public static final long AFRES_AFREPC_SOCK_VHD_CMPRS_VOL = 0x400DL;
    public static final long AFRES_AFREPC_SHAR_VHD_CMPRS_VOL = 0x400EL;
    public static final long AFRES_AFREPC_SRC_LOCK_FAILED = 0x400FL;
    public static final long AFRES_AFREPC_DEST_NO_FREE_SPACE = 0x4010L;
    public static final long AFRES_AFREPC_SRV_STOPPING = 0x4011L;
    public static final long AFRES_AFREPC_NETWORK_ERROR = 0x4012L;
    public static final long AFRES_AFREPC_DATA_TRANSFER_ERROR = 0x4013L;
    public static final long AFRES_AFREPC_REMOTE_DEST_CONN_FAILED = 0x4014L;
    public static final long AFRES_AFREPC_JOB_SKIPPED = 0x4015L;
    public static final long AFRES_AFREPC_WINDOWS_ERROR = 0x4016L;

    /**
     * From here on, each String constant's value is the exact key looked up in the bundle by
     * getResource. Change a value only together with the bundle entry, spelling included, or the
     * lookup throws MissingResourceException.
     */
    public static final String REPLICATION_RET_MSG = "REPLICATION_RET_MSG";
    public static final String REPLICATION_VMWARE_MSG = "REPLICATION_VMWARE_MSG";

    /**
     * These keys keep the spelling REPLICAION, without the T. Because the value is the bundle key,
     * "correcting" it here alone would break the lookup.
     */
    public static final String REPLICAION_THROUGHPUT_MB = "REPLICAION_THROUGHPUT_MB";
    public static final String REPLICAION_THROUGHPUT_GB = "REPLICAION_THROUGHPUT_GB";
    public static final String REPLICAION_TIME_HOUR = "REPLICAION_TIME_HOUR";
    public static final String REPLICAION_TIME_MIN = "REPLICAION_TIME_MIN";
    public static final String REPLICAION_TIME_SEC = "REPLICAION_TIME_SEC";
    /**
     * Holds the same text as AFRES_VCM_NON_PROXY_PREFIX below. Followed by a decimal number, it
     * gives keys such as AFRES_AFREPC_16389.
     */
    public static final String AFRES_AFREPC_PREX = "AFRES_AFREPC_";

    /**
     * SKIP_ONE_REPLICAION and the two REPLICAIION_ keys keep their spelling as it stands, for the
     * same reason: the value must equal the bundle key character for character.
     */
    public static final String SKIP_ONE_REPLICAION = "SKIP_ONE_REPLICAION";
    public static final String REPLICAIION_PAUSED = "REPLICAIION_PAUSED";
    public static final String REPLICAIION_PLAN_PAUSED = "REPLICAIION_PLAN_PAUSED";
    public static final String REPLICAION_BEGIN = "REPLICAION_BEGIN";
    public static final String REPLICAION_NO_SESSIONS = "REPLICAION_NO_SESSIONS";
    public static final String REPLICAION_NOT_FULL_MACHINE_SESSION = "REPLICAION_NOT_FULL_MACHINE_SESSION";
    public static final String REPLICAION_SKIP_FULL_MACHINE_CHECK = "REPLICAION_SKIP_FULL_MACHINE_CHECK";
    public static final String REPLICATION_SESSION = "REPLICATION_SESSION";
    public static final String REPLICATION_SESSIONS = "REPLICATION_SESSIONS";
    /**
     * This key and the _SC variant are two separate bundle entries, so each needs its own text in
     * the bundle.
     */
    public static final String REPLICATION_SESSION_BEGIN = "REPLICATION_SESSION_BEGIN";
    public static final String REPLICATION_SESSION_BEGIN_SC = "REPLICATION_SESSION_BEGIN_SC";
    public static final String REPLICATION_ONE_SESSION = "REPLICATION_ONE_SESSION";
    public static final String REPLICATION_TAKE_SHAPSHOT = "REPLICATION_TAKE_SHAPSHOT";
    public static final String REPLICATION_CREATE_VM = "REPLICATION_CREATE_VM";
    public static final String REPLICATION_UPLOAD_META_DATA = "REPLICATION_UPLOAD_META_DATA";
    public static final String REPLICATION_UPLOAD_META_DATA_FAILED = "REPLICATION_UPLOAD_META_DATA_FAILED";
    public static final String REPLICATION_NO_BOOTVOLUME = "REPLICATION_NO_BOOTVOLUME";
    public static final String REPLICATION_NO_D2DVOLUME = "REPLICATION_NO_D2DVOLUME";
    public static final String REPLICATION_NO_SYSTEMVOLUME = "REPLICATION_NO_SYSTEMVOLUME";
    public static final String REPLICATION_FAIL_NOT_BOOTABLE_TRIGGER_FULL = "REPLICATION_FAIL_NOT_BOOTABLE_TRIGGER_FULL";
    public static final String REPLICATION_VM_STATE = "REPLICATION_VM_STATE";
    public static final String REPLICATION_COMPLETE = "REPLICATION_COMPLETE";
    public static final String REPLICATION_NO_BACKUP_CONF = "REPLICATION_NO_BACKUP_CONF";
    public static final String REPLICATION_FAIL_OPEN_REMOTE = "REPLICATION_FAIL_OPEN_REMOTE";
    public static final String REPLICATION_FAIL_GET_CONN = "REPLICATION_FAIL_GET_CONN";
    public static final String REPLICATION_GET_NEXT_SESSION = "REPLICATION_GET_NEXT_SESSION";
    public static final String REPLICATION_CONVERSION_MODULE_FAIL = "REPLICATION_CONVERSION_MODULE_FAIL";
    public static final String REPLICATION_CONVER_HYPERV_FAIL_UNEXPECTED = "REPLICATION_CONVER_HYPERV_FAIL_UNEXPECTED";
    public static final String REPLICATION_CONVER_ESX_FAIL_UNEXPECTED = "REPLICATION_CONVER_ESX_FAIL_UNEXPECTED";
    public static final String REPLICATION_FAIL_COMMON_FAILURE = "REPLICATION_FAIL_COMMON_FAILURE";
    public static final String REPLICATION_CONVERT_DISK_IMAGE_START = "REPLICATION_CONVERT_DISK_IMAGE_START";
    public static final String REPLICATION_CONVERT_DISK_IMAGE_COMPLETED = "REPLICATION_CONVERT_DISK_IMAGE_COMPLETED";
    public static final String REPLICATION_CONVERT_DISK_IMAGE_FAILED = "REPLICATION_CONVERT_DISK_IMAGE_FAILED";
    public static final String REPLICATION_CONVERT_NOT_SUFFICIENT_PERMISSION = "REPLICATION_CONVERT_NOT_SUFFICIENT_PERMISSION";
    public static final String REPLICATION_CONVERT_RESOURCE_POOL_NOT_EXIST = "REPLICATION_CONVERT_RESOURCE_POOL_NOT_EXIST";
    public static final String REPLICATION_CONVERT_FAIL_UPDATE_RESOURCE_POOL = "REPLICATION_CONVERT_FAIL_UPDATE_RESOURCE_POOL";
    public static final String REPLICATION_DEST_DOES_EXIST = "REPLICATION_DEST_DOES_EXIST";
    public static final String REPLICATION_CREATE_BOOTABLESHAPSHOT_SUCCESS = "REPLICATION_CREATE_BOOTABLESHAPSHOT_SUCCESS";
    public static final String REPLICATION_CREATE_BOOTABLESHAPSHOT_FAIL = "REPLICATION_CREATE_BOOTABLESHAPSHOT_FAIL";
    public static final String REPLICATION_CREATE_BOOTABLESHAPSHOT_FAIL_JOB_SCRIPT_NOT_FOUND = "REPLICATION_CREATE_BOOTABLESHAPSHOT_FAIL_JOB_SCRIPT_NOT_FOUND";
    public static final String REPLICATION_MONITEE_INVALID_VDDK = "REPLICATION_MONITEE_INVALID_VDDK";
    public static final String REPLICATION_MONITOR_INVALID_VDDK = "REPLICATION_MONITOR_INVALID_VDDK";
    public static final String REPLICATION_FAIL_FOR_LICENSE_FAIL = "REPLICATION_FAIL_FOR_LICENSE_FAIL";
    public static final String REPLICATION_FAIL_LICENSE_NOT_CONNECT_EDGE = "REPLICATION_FAIL_LICENSE_NOT_CONNECT_EDGE";
    public static final String REPLICATION_FAIL_LICENSE_EDGE_ERROR = "REPLICATION_FAIL_LICENSE_EDGE_ERROR";
    public static final String REPLICATION_FAIL_LICENSE_NO_VSTORAGE_API = "REPLICATION_FAIL_LICENSE_NO_VSTORAGE_API";
    public static final String REPLICATION_FAIL_DATASTORE_CHANGE = "REPLICATION_FAIL_DATASTORE_CHANGE";
    public static final String REPLICATION_FAIL_IN_CHECK_VSTORAGE_LICENSE = "REPLICATION_FAIL_IN_CHECK_VSTORAGE_LICENSE";
    public static final String REPLICATION_FAIL_FOR_UEFI = "REPLICATION_FAIL_FOR_UEFI";
    public static final String REPLICATION_HYPERV_FAIL_FOR_UEFI = "REPLICATION_HYPERV_FAIL_FOR_UEFI";
    public static final String REPLICATION_HYPERV_VM_UEFI = "REPLICATION_HYPERV_VM_UEFI";
    /**
     * The six REPLICATION_DEST_TYPE_ keys from here down are the only ones getReplicationDestType
     * reads; a new Protocol branch there needs a new key here and in the bundle.
     */
    public static final String REPLICATION_DEST_TYPE_HYPERV = "REPLICATION_DEST_TYPE_HYPERV";
    public static final String REPLICATION_DEST_TYPE_VMWARE_ESX = "REPLICATION_DEST_TYPE_VMWARE_ESX";
    public static final String REPLICATION_DEST_TYPE_VIRTUAL_CENTER = "REPLICATION_DEST_TYPE_VIRTUAL_CENTER";
    public static final String REPLICATION_DEST_TYPE_AMAZON_EC2 = "REPLICATION_DEST_TYPE_AMAZON_EC2";
    public static final String REPLICATION_DEST_TYPE_MSAZURE = "REPLICATION_DEST_TYPE_MSAZURE";
    public static final String REPLICATION_DEST_TYPE_UNKNOWN = "REPLICATION_DEST_TYPE_UNKNOWN";
    public static final String REPLICATION_BACKUP_TO_SHARE_FOLDER = "REPLICATION_BACKUP_TO_SHARE_FOLDER";
    public static final String REPLICATION_BACKUP_TO_RPS = "REPLICATION_BACKUP_TO_RPS";
    public static final String REPLICATION_DEST_MONITOR_AS_PROXY = "REPLICATION_DEST_MONITOR_AS_PROXY";
    public static final String REPLICATION_DEST_MONITOR_NOT_AS_PROXY = "REPLICATION_DEST_MONITOR_NOT_AS_PROXY";
    /**
     * VIRTUAL_CONVERSION_ keys live in the same bundle as the REPLICATION_ keys and are looked up
     * the same way.
     */
    public static final String VIRTUAL_CONVERSION_STARTED = "VIRTUAL_CONVERSION_STARTED";
    public static final String VIRTUAL_CONVERSION_FINISHED = "VIRTUAL_CONVERSION_FINISHED";
    public static final String VIRTUAL_CONVERSION_FAILED_GENERAL = "VIRTUAL_CONVERSION_FAILED_GENERAL";

    public static final String VIRTUAL_CONVERSION_FAILED_FOR_POWERON = "VIRTUAL_CONVERSION_FAILED_FOR_POWERON";
    public static final String VIRTUAL_CONVERSION_FAILED_FOR_NOSESSION = "VIRTUAL_CONVERSION_FAILED_FOR_NOSESSION";
    public static final String VIRTUAL_CONVERSION_FAILED_FOR_UNKNOWN_SMARTCOPY = "VIRTUAL_CONVERSION_FAILED_FOR_UNKNOWN_SMARTCOPY";
    public static final String VIRTUAL_CONVERSION_FAILED_SNAPSHOT = "VIRTUAL_CONVERSION_FAILED_SNAPSHOT";
    public static final String VIRTUAL_CONVERSION_PROVISION_POINT_START = "VIRTUAL_CONVERSION_PROVISION_POINT_START";
    public static final String VIRTUAL_CONVERSION_PROVISION_POINT_SMART_START = "VIRTUAL_CONVERSION_PROVISION_POINT_SMART_START";
    public static final String VIRTUAL_CONVERSION_PROVISION_POINT_FINISH = "VIRTUAL_CONVERSION_PROVISION_POINT_FINISH";
    public static final String VIRTUAL_CONVERSION_PROVISION_POINT_SMART_FINISH = "VIRTUAL_CONVERSION_PROVISION_POINT_SMART_FINISH";
    public static final String REPLICATION_NO_SYSTEM_OR_BOOT_VOLUME = "REPLICATION_NO_SYSTEM_OR_BOOT_VOLUME";
    public static final String REPLICATION_SKIP_COPIED_SESSION = "REPLICATION_SKIP_COPIED_SESSION";
    public static final String REPLICATION_ADD_COPY_SESSION = "REPLICATION_ADD_COPY_SESSION";
    public static final String REPLICATION_OFFLINE_COPY_SESSION_CHAIN = "REPLICATION_OFFLINE_COPY_SESSION_CHAIN";
    public static final String REPLICATION_NO_BACKUP_SESSION = "REPLICATION_NO_BACKUP_SESSION";
    public static final String REPLICATION_FAIL_TO_GET_SOURCE_GUEST_OS = "REPLICATION_FAIL_TO_GET_SOURCE_GUEST_OS";
    public static final String REPLICATION_SMART_COPY_METHOD_UNKNOWN="REPLICATION_SMART_COPY_METHOD_UNKNOWN";
    public static final String REPLICATION_CHECK_DESTINATIONSIZE_ERROR="REPLICATION_CHECK_DESTINATIONSIZE_ERROR";
    public static final String REPLICATION_IS_CANCELED = "REPLICATION_IS_CANCELED";
    public static final String REPLICATION_SYSTEM_OR_BOOT_VOLUME_ON_DYNAMIC_DISK = "REPLICATION_SYSTEM_OR_BOOT_VOLUME_ON_DYNAMIC_DISK";
    /**
     * The number after the prefix is the decimal form of 0x4005 (AFRES_AFREPC_JOB_SUMMARY),
     * written out as a string key rather than derived from the long constant.
     */
    public static final String AFRES_AFREPC_16389 = "AFRES_AFREPC_16389"; 
    /**
     * 16388 is the decimal form of 0x4004 (AFRES_AFREPC_JOB_CANCELED), kept as a literal key
     * string.
     */
    public static final String AFRES_AFREPC_16388 = "AFRES_AFREPC_16388";
    /**
     * Shares the AFRES_AFREPC_ prefix but ends in a word, not a number, so it cannot be built from
     * one of the numeric codes above.
     */
    public static final String AFRES_AFREPC_SKIP_VSB_FOR_FAILOVER = "AFRES_AFREPC_SKIP_VSB_FOR_FAILOVER";
    
    public static final String REPLICATION_FAILED_LOCK_SESSIONS = "REPLICATION_FAILED_LOCK_SESSIONS";
    /**
     * Kept as a separate key from REPLICATION_FAILED_LOCK_SESSIONS so the two can hold different
     * text, for example one with placeholders filled through the varargs getResource and one
     * without.
     */
    public static final String REPLICATION_FAILED_LOCK_SESSIONS_WITH_DETAILS = "REPLICATION_FAILED_LOCK_SESSIONS_WITH_DETAILS";
    public static final String REPLICATION_FAILED_LOCK_SESSIONS_REASON_MERGE = "REPLICATION_FAILED_LOCK_SESSIONS_REASON_MERGE";
    public static final String REPLICATION_SESSIONS_ADRCONFIGURE = "REPLICATION_SESSIONS_ADRCONFIGURE";
    public static final String REPLICATION_SESSIONS_NO_ADRCONFIGURE = "REPLICATION_SESSIONS_NO_ADRCONFIGURE";
    public static final String REPLICATION_VM_NAME_PREEXIST = "REPLICATION_VM_NAME_PREEXIST";
    public static final String REPLICATION_FAILED_ADD_DISK = "REPLICATION_FAILED_ADD_DISK";
    public static final String REPLICATION_FAILED_TAKE_SNAPSHOT = "REPLICATION_FAILED_TAKE_SNAPSHOT";
    public static final String REPLICATION_FAILED_SAVE_SNAPSHOT_INFO = "REPLICATION_FAILED_SAVE_SNAPSHOT_INFO";
    public static final String REPLICATION_FAILED_REPLICATION_SESSION = "REPLICATION_FAILED_REPLICATION_SESSION";
    public static final String REPLICATION_EXCEPTION_REPLICATION_SESSION = "REPLICATION_EXCEPTION_REPLICATION_SESSION";
    public static final String REPLICATION_FAILED_CREATE_JOBSCRIPT = "REPLICATION_FAILED_CREATE_JOBSCRIPT";
    public static final String REPLICATION_SYSTEM_BOOT_VOLUME_ON_DIFF_DISK = "REPLICATION_SYSTEM_BOOT_VOLUME_ON_DIFF_DISK";
    public static final String REPLICATION_HOT_ADD_MODE_FAIL = "REPLICATION_HOT_ADD_MODE_FAIL";
    public static final String REPLICATION_FAIL_AUTHENTICATE_MONITOR = "REPLICATION_FAIL_AUTHENTICATE_MONITOR";
    public static final String REPLICATION_SESSION_PASSWORD_FILE_DAMAGE = "REPLICATION_SESSION_PASSWORD_FILE_DAMAGE";
    public static final String REPLICATION_EXITS_INCREMENTAL_NOTFINISH = "REPLICATION_EXITS_INCREMENTAL_NOTFINISH";
    public static final String REPLICATION_SUBMIT_INCREMENTAL_BACKUP = "REPLICATION_SUBMIT_INCREMENTAL_BACKUP";
    public static final String REPLICATION_CONVERSION_PAUSED = "REPLICATION_CONVERSION_PAUSED";
    public static final String REPLICATION_CONVERSION_RESUMED = "REPLICATION_CONVERSION_RESUMED";
    public static final String REPLICATION_REPORT_MONITOR = "REPLICATION_REPORT_MONITOR";
    public static final String REPLICATION_FAILED_CREATE_BITMAP = "REPLICATION_FAILED_CREATE_BITMAP";
    public static final String REPLICATION_CONVERSION_BEGIN_TO_CANCEL = "REPLICATION_CONVERSION_BEGIN_TO_CANCEL";
    public static final String REPLICATION_CONVERSION_CANCEL_FAILED = "REPLICATION_CONVERSION_CANCEL_FAILED";
    public static final String REPLICATION_CONVERSION_CANCEL_BEFORE_UNDEPLOY = "REPLICATION_CONVERSION_CANCEL_BEFORE_UNDEPLOY";
    public static final String REPLICATION_CONVERSION_DELETE_HYPERV_SNAPSHOT = "REPLICATION_CONVERSION_DELETE_HYPERV_SNAPSHOT";
    public static final String REPLICATION_CONVERSION_FAIL_TO_CONNECT_HOST = "REPLICATION_CONVERSION_FAIL_TO_CONNECT_HOST";
    public static final String REPLICATION_CONVERSION_FAIL_TO_GET_DISK_SIG = "REPLICATION_CONVERSION_FAIL_TO_GET_DISK_SIG";
    public static final String REPLICATION_CONVERSION_FAIL_TO_CONNECT_HYPERV = "REPLICATION_CONVERSION_FAIL_TO_CONNECT_HYPERV";
    public static final String REPLICATION_CONVERSION_FAIL_TO_GET_SNAPSHOT = "REPLICATION_CONVERSION_FAIL_TO_GET_SNAPSHOT";
    public static final String REPLICATION_DESTINATION = "REPLICATION_DESTINATION";
    public static final String REPLICATION_DESTINATION_VOLUME = "REPLICATION_DESTINATION_VOLUME";
    /**
     * This key and the REPLICATION_DEST_ space keys below are each looked up separately by name,
     * so each needs its own bundle entry.
     */
    public static final String REPLICATION_DESTINATION_TRESHOLD = "REPLICATION_DESTINATION_TRESHOLD";
    public static final String REPLICATION_DEST_TOTAL_SPACE = "REPLICATION_DEST_TOTAL_SPACE";
    public static final String REPLICATION_DEST_FREE_SPACE = "REPLICATION_DEST_FREE_SPACE";
    public static final String REPLICATION_DEST_EXCEED_LIMIT = "REPLICATION_DEST_EXCEED_LIMIT";
    public static final String REPLICATION_DEST_BLOCK_SIZE = "REPLICATION_DEST_BLOCK_SIZE";
    public static final String REPLICATION_BOOT_VOLUME_ON_DYNAMIC_DISK = "REPLICATION_BOOT_VOLUME_ON_DYNAMIC_DISK";
    public static final String REPLICATION_FIND_EXISTING_VM = "REPLICATION_FIND_EXISTING_VM";
    public static final String REPLICATION_CREATE_NEW_VM = "REPLICATION_CREATE_NEW_VM";
    public static final String REPLICATION_FAIL_DELETE_SNAPSHOT = "REPLICATION_FAIL_DELETE_SNAPSHOT";
    
    public static final String REPLICATION_FAIL_UPDATE_HOTADD_MBR = "REPLICATION_FAIL_UPDATE_HOTADD_MBR";
    public static final String REPLICATION_BACKUP_FOR_SMART_COPY = "REPLICATION_BACKUP_FOR_SMART_COPY";
    public static final String REPLICATION_HYPERV_EXIT_CODE = "REPLICATION_HYPERV_EXIT_CODE";
    /**
     * The HAERT spelling is part of the key value and must match the bundle entry exactly.
     */
    public static final String REPLICATION_HAERT_BEAT_TIMEOUT_SECONDS = "REPLICATION_HAERT_BEAT_TIMEOUT_SECONDS";
    public static final String REPLICATION_HAERT_BEAT_TIMEOUT_NAME = "REPLICATION_HAERT_BEAT_TIMEOUT_NAME";
    public static final String HEART_BEAT_FREQUENCY = "HEART_BEAT_FREQUENCY";
    
    public static final String REPLICATION_DOWNLOAD_FAIL = "REPLICATION_DOWNLOAD_FAIL";
    

    /**
     * A bundle key like the others, despite the missing REPLICATION_ prefix; the lookup treats
     * every key the same way.
     */
    public static final String VDDK_ENFORCED_NBD = "VDDK_ENFORCED_NBD";
    /**
     * Private because only getMonitorServiceErrorString uses it, as the fixed start of its key.
     * For example, the code "5" becomes the key REPLICATION_MONITORSERVICE_ERROR_5.
     */
    private static final String REPLICATION_MONITORSERVICE_ERROR_PREX = "REPLICATION_MONITORSERVICE_ERROR_";
    
    /**
     * These keys follow the same rule as above: the value is the bundle key, so its exact
     * spelling, including FAILTO and UNKNONW, must stay in step with the bundle.
     */
    public static final String REPLICATION_FAILTO_PREPAREFORMANUALCONVERSION = "REPLICATION_FAILTO_PREPAREFORMANUALCONVERSION";
    public static final String REPLICATION_FAILTO_CREATEVSSSNAPSHOT = "REPLICATION_FAILTO_CREATEVSSSNAPSHOT";
    public static final String REPLICATION_FAILTO_GETSESSIONVOLUMESFROMVSSSNAPSHOT = "REPLICATION_FAILTO_GETSESSIONVOLUMESFROMVSSSNAPSHOT";
    public static final String REPLICATION_FAILED_WITH_UNKNONWREASON = "REPLICATION_FAILED_WITH_UNKNONWREASON";
    public static final String REPLICATION_CANCELLED_DUETO_RHASYNC = "REPLICATION_CANCELLED_DUETO_RHASYNC";
    public static final String REPLICATION_CANCELLED_DUETO_UNKNOWNRHASTATE = "REPLICATION_CANCELLED_DUETO_UNKNOWNRHASTATE";
    public static final String REPLICATION_CANCELLED_DUETO_GETTINGRHASTATEFAILED = "REPLICATION_CANCELLED_DUETO_GETTINGRHASTATEFAILED";
    public static final String REPLICATION_RHASENARIO_IS_RUNNING = "REPLICATION_RHASENARIO_IS_RUNNING";
    public static final String REPLICATION_RHASENARIO_IS_STOPPED = "REPLICATION_RHASENARIO_IS_STOPPED";
    public static final String REPLICATION_RHASENARIO_IS_SYNCHRONIZING = "REPLICATION_RHASENARIO_IS_SYNCHRONIZING";
    public static final String REPLICATION_RHASENARIO_STATEIS_UNKNOWN = "REPLICATION_RHASENARIO_STATEIS_UNKNOWN";
    public static final String REPLICATION_FAILTO_ACCESS_SESSION = "REPLICATION_FAILTO_ACCESS_SESSION";
    public static final String REPLICATION_FAILTO_PARSE_ADRCONFIGURE = "REPLICATION_FAILTO_PARSE_ADRCONFIGURE";
    public static final String REPLICATION_ADRCONFIGURE_NOT_EXIST = "REPLICATION_ADRCONFIGURE_NOT_EXIST";
    public static final String REPLICATION_FAILTO_VALIDATE_ADMIN_ACCOUNT = "REPLICATION_FAILTO_VALIDATE_ADMIN_ACCOUNT";
    public static final String REPLICATION_FAILTO_VALIDATE_ADMIN_ACCOUNT_WITH_EDGEHOST = "REPLICATION_FAILTO_VALIDATE_ADMIN_ACCOUNT_WITH_EDGEHOST";
    public static final String REPLICATION_FAILTO_VAIIDATE_SESSION_PASSWORD = "REPLICATION_FAILTO_VAIIDATE_SESSION_PASSWORD";
    public static final String REPLICAION_LICENSE_RVCM_FAILTO_CHECK_MACHINETYPE = "REPLICAION_LICENSE_RVCM_FAILTO_CHECK_MACHINETYPE";
    public static final String REPLICATION_FAIL_GET_SESSIONS = "REPLICATION_FAIL_GET_SESSIONS";
    public static final String REPLICATION_FAIL_CONNECT_BACKUP_DEST = "REPLICATION_FAIL_CONNECT_BACKUP_DEST";
    
    /**
	 * prefix of proxyless error codes
	 */
	public static final String AFRES_VCM_NON_PROXY_PREFIX = "AFRES_AFREPC_";

	/**
	 * Proxyless mode, network error encountered.
	 */
	public static final String AFRES_VCM_NON_PROXY_NETWORK_ERROR = "AFRES_AFREPC_20000";

	/**
	 * Proxyless mode, error occurs when creating VMDK file
	 */
	public static final String AFRES_VCM_NON_PROXY_VMDK_ERROR = "AFRES_AFREPC_21000";

	/**
	 * Proxyless mode, error occurs when disk hot add
	 */
	public static final String AFRES_VCM_NON_PROXY_DISK_ERROR = "AFRES_AFREPC_22000";

	/**
	 * Proxyless mode, credential error encountered
	 */
	public static final String AFRES_VCM_NON_PROXY_CREDENTIAL_ERROR = "AFRES_AFREPC_23000";

	/**
	 * Proxyless mode, other internal error
	 */
	public static final String AFRES_VCM_NON_PROXY_INTERNAL_ERROR = "AFRES_AFREPC_25000";

	/**
	 * Proxyless mode, no disk space error
	 */
	public static final String AFRES_VCM_NON_PROXY_SPACE_ERROR = "AFRES_AFREPC_26000";

	/**
	 * Proxyless mode, vmdk creation error
	 */
	public static final String AFRES_VCM_NON_PROXY_VMDK_FILE_ERROR = "AFRES_AFREPC_27000";

	/**
	 * Proxyless mode, no available license for VMDK creation
	 */
	public static final String AFRES_VCM_NON_PROXY_VMDK_LICENSE_ERROR = "AFRES_AFREPC_28000";
	
	/**
	 * Bundle keys for power-on and power-off text. Their values carry no REPLICATION_ prefix, but
	 * they are read through the same getResource calls.
	 */
	public static final String POWERONVM ="POWERONVM";
	public static final String POWEROFFVM="POWEROFFVM";
	
	/**
	 * Bundle key for one more message; it is read through the same getResource calls as the rest.
	 */
	public static final String REPLICATION_TRY_ADVANCED_MODE="REPLICATION_TRY_ADVANCED_MODE";
	
	/**
	 * IVM_JOB_ keys share the replication bundle; nothing in this class separates them from the
	 * replication keys.
	 */
	public static final String IVM_JOB_PROCESS_CRASH = "IVM_JOB_PROCESS_CRASH";
	public static final String IVM_JOB_PROCESS_TERMINATE = "IVM_JOB_PROCESS_TERMINATE";
	public static final String IVM_JOB_LICENSE_CHECK_FAIL = "IVM_JOB_LICENSE_CHECK_FAIL";
	public static final String IVM_JOB_LICENSE_GET_MACHINEINFO_FAIL = "IVM_JOB_LICENSE_GET_MACHINEINFO_FAIL";
	
	/**
	 * This line and the next give two separate bundle keys, each read on its own through
	 * getResource.
	 */
	public static final String IVM_JOB_FAILED_INSTALL_VDDK_SERVICE = "IVM_JOB_FAILED_INSTALL_VDDK_SERVICE"; 
	public static final String IVM_JOB_INSTALL_VDDK_NEED_REBOOT = "IVM_JOB_INSTALL_VDDK_NEED_REBOOT";
	
	/**
	 * Cloud-related keys; like every other key here, each must exist in the bundle before
	 * getResource is called with it.
	 */
	public static final String REPLICAION_BEGIN_CLOUD = "REPLICAION_BEGIN_CLOUD";
	public static final String REPLICATION_FAIL_GET_CLOUD_CONN = "REPLICATION_FAIL_GET_CLOUD_CONN";
	public static final String REPLICATION_CONVER_CLOUD_FAIL_UNEXPECTED = "REPLICATION_CONVER_CLOUD_FAIL_UNEXPECTED";
	public static final String REPLICATION_DOWNLOAD_FROM_CLOUD_FAIL = "REPLICATION_DOWNLOAD_FROM_CLOUD_FAIL";
	public static final String REPLICATION_CLOUD_SNAPSHOT_NOT_COMPLETED = "REPLICATION_CLOUD_SNAPSHOT_NOT_COMPLETED";


    /**
     * Loaded once during static initialization with DataFormatUtil.getServerLocale() and never
     * reassigned in this class, so a later change of server locale is not seen by any lookup. If
     * the bundle cannot be found, getBundle throws MissingResourceException inside the static
     * initializer, which surfaces as an ExceptionInInitializerError and leaves the class unusable.
     */
    private static ResourceBundle labels = ResourceBundle.getBundle("com.ca.arcflash.webservice.replication.replicatonRes",DataFormatUtil.getServerLocale());

    /**
     * Returns the bundle entry as stored, with no formatting, so a '%' in the text comes back
     * literally. A key missing from the bundle throws MissingResourceException, and a null key
     * throws NullPointerException, as ResourceBundle.getString does.
     */
    public static String getResource(String key)
    {
        return labels.getString(key);
    }

    /**
     * A call with only a key resolves to the single-argument overload above, because Java prefers
     * the non-varargs method, so only calls that pass extra strings reach String.format. For
     * example, the entry "Session %s of %s" with pars "2" and "5" gives "Session 2 of 5". Too few
     * pars for the placeholders throws MissingFormatArgumentException, while extra pars are
     * ignored. A missing key throws, unlike getMonitorServiceErrorString, which returns null.
     */
    public static String getResource(String key, String... pars)
    {
        String labelValue = labels.getString(key);
        // The cast passes each string as its own format argument instead of letting the String[]
        // be treated as the argument array implicitly. Either way each placeholder gets one
        // element of pars.
        return String.format(labelValue, (Object[])pars);

    }

    /**
     * The key is the private prefix followed by errorCode. A missing entry returns null rather
     * than throwing, so callers must check for null. Only MissingResourceException is caught: a
     * formatting error, such as fewer mesg values than placeholders, still propagates to the
     * caller.
     */
    public static String getMonitorServiceErrorString(String errorCode, String... mesg)
    {

        try
        {
            // String concatenation turns a null errorCode into the text "null", so a null code is
            // looked up as REPLICATION_MONITORSERVICE_ERROR_null instead of failing here.
            String labelValue = labels.getString(REPLICATION_MONITORSERVICE_ERROR_PREX + errorCode );

            if (-1 != labelValue.indexOf("%s") && null != mesg)
            {

            }
            // Formats every entry that was found. The entry "Disk %s not found" with mesg "D:"
            // gives "Disk D: not found", and an entry with no placeholders comes back unchanged
            // because String.format ignores surplus arguments.
            labelValue = String.format(labelValue, (Object[])mesg);
            return labelValue;
        }
        catch(MissingResourceException e)
        {
            // Null is the only signal that the code has no bundle entry; an entry that exists
            // never yields null here.
            return null; 
        }
    }
    
    /**
     * Compares ptl by reference against five Protocol constants in turn, and the first match picks
     * the label key. Each branch calls the single-argument getResource, so a label missing from
     * the bundle throws MissingResourceException.
     */
    public static String getReplicationDestType(Protocol ptl)
    {
    	// HeartBeatMonitor is the value that selects the REPLICATION_DEST_TYPE_HYPERV label; no
    	// separate Hyper-V protocol is tested.
    	if (ptl == Protocol.HeartBeatMonitor)
    	{
    		return getResource(REPLICATION_DEST_TYPE_HYPERV);
    	}
    	else if (ptl == Protocol.VMwareESX)
    	{
    		return getResource(REPLICATION_DEST_TYPE_VMWARE_ESX);
    	}
    	else if (ptl == Protocol.VMwareVCenter)
    	{
    		return getResource(REPLICATION_DEST_TYPE_VIRTUAL_CENTER);
    	}
    	else if (ptl == Protocol.AmazonEC2)
    	{
    		return getResource(REPLICATION_DEST_TYPE_AMAZON_EC2);    		
    	}
    	else if (ptl == Protocol.MSAzure)
    	{
    		return getResource(REPLICATION_DEST_TYPE_MSAZURE);    		
    	}
    	else
    	{
    		// Reached by every Protocol not tested above and also by a null ptl, since null equals
    		// none of the constants. A null argument therefore gets the unknown-type label rather
    		// than an exception.
    		return getResource(REPLICATION_DEST_TYPE_UNKNOWN);    		
    	}
    }

}
