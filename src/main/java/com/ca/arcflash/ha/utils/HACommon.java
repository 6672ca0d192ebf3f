package com.ca.arcflash.ha.utils;

import java.io.File;
import com.ca.arcflash.webservice.replication.SessionInfo;
import com.ca.arcflash.jobscript.replication.ReplicationJobScript;
import com.ca.arcflash.failover.model.Disk;
import com.ca.arcflash.failover.model.ADRConfigureFactory;
import java.util.List;
import java.util.Date;
import java.util.ArrayList;
import java.text.SimpleDateFormat;
import java.io.InputStream;
import java.io.FileNotFoundException;
import java.io.FileInputStream;
import java.util.Arrays;

import javax.xml.bind.DataBindingException;
import javax.xml.bind.JAXB;

import org.apache.log4j.Logger;

import com.ca.arcflash.failover.model.ADRConfigure;
import com.ca.arcflash.failover.model.BackupInfo;
import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.data.backup.BackupConfiguration;
import com.ca.arcflash.webservice.data.restore.RecoveryPoint;
import com.ca.arcflash.webservice.jni.WSJNI;
import com.ca.arcflash.webservice.replication.BackupDestinationInfo;
import com.ca.arcflash.webservice.service.BackupService;
import com.ca.arcflash.webservice.service.CommonService;
import com.ca.arcflash.webservice.service.RestoreService;
import com.ca.arcflash.webservice.service.ServiceException;
import com.ca.arcflash.webservice.service.VSphereService;

/**
 * What the virtual standby and assured recovery parts ask about the nodes this agent protects:
 * this agent itself, or a VM by its instance uuid.
 */
public class HACommon {
	private static final Logger logger = Logger.getLogger(HACommon.class);

	/**
	 * The backup plan of this agent or of the VM.
	 */
	public static BackupConfiguration getBackupConfigurationViaAFGuid(String afGuid) throws ServiceException {
		// A null id and this agent's own node uuid, matched without regard to case, both mean this
		// agent. Any other id is looked up as a VM.
		if (afGuid == null || afGuid.equalsIgnoreCase(CommonService.getInstance().getNodeUUID())) {
			return BackupService.getInstance().getBackupConfiguration();
		}
		return VSphereService.getInstance().getBackupConfiguration(afGuid);
	}

	/**
	 * Whether the node backs up to a recovery point server. The plans kept here (BackupConfiguration)
	 * back up to a destination folder only, so none does.
	 */
	public static boolean isBackupToRPS(String afGuid) {
		return false;
	}

	/**
	 * Whether the node is a physical machine rather than a VM backed up by this agent.
	 */
	public static boolean isTargetPhysicalMachine(String afGuid) {
		// A null id or this agent's own id counts as physical, and so does an id with no VM plan.
		// A failure in the VM lookup also gives physical rather than being passed on.
		try {
			return afGuid == null || afGuid.equalsIgnoreCase(CommonService.getInstance().getNodeUUID())
					|| VSphereService.getInstance().getBackupConfiguration(afGuid) == null;
		} catch (ServiceException e) {
			return true;
		}
	}

	/**
	 * The machine configuration kept with the newest session of the node at the destination.
	 */
	public static ADRConfigure getADRConfiguration(String afGuid, BackupDestinationInfo destination)
			throws ServiceException {
		return readFromNewestSession(destination, "AdrConfigure.xml", ADRConfigure.class);
	}

	/**
	 * The backup information kept with the newest session of the node at the destination.
	 */
	public static BackupInfo getBackupConfiguration(String afGuid, BackupDestinationInfo destination)
			throws ServiceException {
		return readFromNewestSession(destination, "BackupInfo.XML", BackupInfo.class);
	}

	/**
	 * The password of the session of an MSP plan; null when none is kept for it.
	 */
	public static String getMspArSessionPassword(String afGuid, String backupDestination, String sessionNum) {
		return null;
	}

	/**
	 * Reads an XML file kept in the newest session folder at the destination and binds it to type.
	 * Throws ServiceException when the destination has no session or the file cannot be bound.
	 */
	private static <T> T readFromNewestSession(BackupDestinationInfo destination, String name, Class<T> type)
			throws ServiceException {
		RecoveryPoint[] points = RestoreService.getInstance().getRecoveryPoints(destination.getBackupDestination(), null,
				null, null, null, null, false);
		if (points.length == 0) {
			throw new ServiceException("No session at " + destination.getBackupDestination(),
					FlashServiceErrorCode.Common_ErrorOccursInService);
		}
		// Takes the last recovery point as the newest, so this relies on the list coming back
		// oldest first. The session id is narrowed to int for the native path lookup.
		File file = new File(WSJNI.getSessPathByNo(destination.getBackupDestination(),
				(int) points[points.length - 1].getSessionID()), name);
		// JAXB reports both a missing file and malformed XML as DataBindingException, and both
		// become the same service error.
		try {
			return JAXB.unmarshal(file, type);
		} catch (DataBindingException e) {
			throw new ServiceException("Cannot read " + file + ": " + e.getMessage(),
					FlashServiceErrorCode.Common_ErrorOccursInService);
		}
	}

	// virtual standby to the cloud
	/**
	 * The most recovery points a cloud standby VM keeps.
	 */
	public static final int MAX_CLOUD_SNAPSHOT_COUNT = 32;

	/**
	 * An activity log entry of the node's job: level 0 information, 1 warning, 2 error; the
	 * message id and its five texts.
	 */
	public static void addActivityLogByAFGuid(long level, long jobID, long msgId, String[] args, String afGuid) {
		// Pads with nulls or cuts the texts to exactly five. With two args, texts[2] to texts[4]
		// are null; args from the sixth on are dropped. args must not be null.
		String[] texts = Arrays.copyOf(args, 5);
		BackupService.getInstance().getNativeFacade().addLogActivity(level, msgId, texts[0], texts[1], texts[2],
				texts[3], texts[4]);
	}

	/**
	 * The same cap applies to every node.
	 */
	public static int getMaxSnapshotCountForCloud(String afGuid) {
		return MAX_CLOUD_SNAPSHOT_COUNT;
	}


	/**
	 * The signature of a disk as virtual standby keys it: a GPT disk's GUID without braces.
	 */
	public static String handleGTPDiskSignature(Disk disk) {
		String signature = disk.getSignature();
		// Partition type "1" is the GPT case, where "{...}" becomes the bare GUID. Other types
		// keep the signature as it is. A GPT disk's signature must not be null.
		return "1".equals(disk.getPartitionType()) ? signature.replace("{", "").replace("}", "") : signature;
	}


	/**
	 * A missing AdrConfigure.xml is rethrown, so callers can tell it apart from a file that exists
	 * but fails to parse. A parse failure is logged and gives null. The stream is closed either
	 * way.
	 */
	public static ADRConfigure getAdrConfigure(SessionInfo session) throws FileNotFoundException {
		try (InputStream in = new FileInputStream(new File(session.getSessionFolder(), "AdrConfigure.xml"))) {
			return ADRConfigureFactory.parseADRConfigureXML(in);
		} catch (FileNotFoundException e) {
			throw e;
		} catch (Exception e) {
			logger.error("Failed to read the ADR configuration of " + session.getSessionFolder(), e);
			return null;
		}
	}


	/**
	 * The session's backup information; null when it has none.
	 */
	public static BackupInfo getBackupInfo(SessionInfo session) {
		// A missing path or a directory gives null. A file that is there but cannot be bound
		// throws DataBindingException rather than giving null.
		File file = new File(session.getSessionFolder(), "BackupInfo.XML");
		return file.isFile() ? JAXB.unmarshal(file, BackupInfo.class) : null;
	}

	/**
	 * Deletes the conversion bitmaps (*.hart) of all sessions at the session's destination;
	 * returns those that could not be deleted.
	 */
	public static String[] deleteHartFilesRecursiveAllSession(ReplicationJobScript jobScript, SessionInfo session) {
		List<String> undeleted = new ArrayList<String>();
		// getAbsoluteFile comes first so that a bare relative folder name still has a parent.
		// Sibling folders count as sessions only when named S and ten digits, such as S0000000012.
		File[] sessions = new File(session.getSessionFolder()).getAbsoluteFile().getParentFile()
				.listFiles((dir, name) -> name.matches("S\\d{10}"));
		// listFiles gives null when the parent cannot be listed; that is treated as no sessions,
		// not as an error.
		for (File folder : sessions == null ? new File[0] : sessions) {
			undeleted.addAll(deleteHartFiles(folder));
		}
		// A failed deletion does not stop the rest; the paths that remain go back to the caller.
		return undeleted.toArray(new String[0]);
	}

	/**
	 * Deletes the conversion bitmaps (*.hart) of the session; returns those that could not be
	 * deleted.
	 */
	public static String[] deleteHartFiles(ReplicationJobScript jobScript, SessionInfo session) {
		return deleteHartFiles(new File(session.getSessionFolder())).toArray(new String[0]);
	}

	private static List<String> deleteHartFiles(File folder) {
		List<String> undeleted = new ArrayList<String>();
		// Matches the extension without regard to case, so .HART files are deleted too. Only files
		// directly in the folder are looked at.
		File[] files = folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".hart"));
		// A folder that cannot be listed counts as empty.
		for (File file : files == null ? new File[0] : files) {
			if (!file.delete()) {
				undeleted.add(file.getPath());
			}
		}
		return undeleted;
	}

	public static String date2String(long time) {
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe. It
		// uses the JVM's default time zone: 0 gives 1970-01-01 00:00:00 only where that zone is
		// UTC.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
	}
}
