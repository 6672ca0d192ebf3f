package com.ca.arcflash.ha.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.xml.bind.JAXB;

import org.apache.log4j.Logger;

import com.ca.arcflash.failover.model.ADRConfigure;
import com.ca.arcflash.failover.model.ADRConfigureFactory;
import com.ca.arcflash.failover.model.BackupInfo;
import com.ca.arcflash.failover.model.Disk;
import com.ca.arcflash.jobscript.replication.ReplicationJobScript;
import com.ca.arcflash.webservice.replication.BackupDestinationInfo;
import com.ca.arcflash.webservice.replication.SessionInfo;
import com.ca.arcflash.webservice.service.BackupService;
import com.ca.arcflash.webservice.service.HAService;

/**
 * What virtual standby jobs share: the activity log, the limits of a plan, and the files a
 * backup session keeps (AdrConfigure.xml, BackupInfo.XML, the conversion bitmaps *.hart).
 */
public class HACommon {
	private static final Logger log = Logger.getLogger(HACommon.class);

	/**
	 * The most recovery points a cloud standby VM keeps.
	 */
	public static final int MAX_CLOUD_SNAPSHOT_COUNT = 32;

	/**
	 * An activity log entry of the node's job: level 0 information, 1 warning, 2 error; the
	 * message id and its five texts.
	 */
	public static void addActivityLogByAFGuid(long level, long jobID, long msgId, String[] args, String afGuid) {
		String[] texts = Arrays.copyOf(args, 5);
		BackupService.getInstance().getNativeFacade().addLogActivity(level, msgId, texts[0], texts[1], texts[2],
				texts[3], texts[4]);
	}

	public static int getMaxSnapshotCountForCloud(String afGuid) {
		return MAX_CLOUD_SNAPSHOT_COUNT;
	}

	/**
	 * True when the node is a machine of its own, not a VM backed up through its hypervisor.
	 */
	public static boolean isTargetPhysicalMachine(String afGuid) {
		ReplicationJobScript jobScript = HAService.getInstance().getReplicationJobScript(afGuid);
		return jobScript == null || !jobScript.isVSphereBackup();
	}

	/**
	 * The signature of a disk as virtual standby keys it: a GPT disk's GUID without braces.
	 */
	public static String handleGTPDiskSignature(Disk disk) {
		String signature = disk.getSignature();
		return "1".equals(disk.getPartitionType()) ? signature.replace("{", "").replace("}", "") : signature;
	}

	/**
	 * The ADR configuration of the node's newest session at the destination; null when none has
	 * one.
	 */
	public static ADRConfigure getADRConfiguration(String afGuid, BackupDestinationInfo destination) {
		File file = newestSessionFile(destination, "AdrConfigure.xml");
		if (file == null) {
			return null;
		}
		try (InputStream in = new FileInputStream(file)) {
			return ADRConfigureFactory.parseADRConfigureXML(in);
		} catch (Exception e) {
			log.error("Failed to read " + file, e);
			return null;
		}
	}

	public static ADRConfigure getAdrConfigure(SessionInfo session) throws FileNotFoundException {
		try (InputStream in = new FileInputStream(new File(session.getSessionFolder(), "AdrConfigure.xml"))) {
			return ADRConfigureFactory.parseADRConfigureXML(in);
		} catch (FileNotFoundException e) {
			throw e;
		} catch (Exception e) {
			log.error("Failed to read the ADR configuration of " + session.getSessionFolder(), e);
			return null;
		}
	}

	/**
	 * The backup information of the node's newest session at the destination.
	 */
	public static BackupInfo getBackupConfiguration(String afGuid, BackupDestinationInfo destination) throws Exception {
		File file = newestSessionFile(destination, "BackupInfo.XML");
		if (file == null) {
			throw new FileNotFoundException("No BackupInfo.XML at " + destination.getBackupDestination());
		}
		return JAXB.unmarshal(file, BackupInfo.class);
	}

	/**
	 * The session's backup information; null when it has none.
	 */
	public static BackupInfo getBackupInfo(SessionInfo session) {
		File file = new File(session.getSessionFolder(), "BackupInfo.XML");
		return file.isFile() ? JAXB.unmarshal(file, BackupInfo.class) : null;
	}

	private static File newestSessionFile(BackupDestinationInfo destination, String name) {
		File[] sessions = new File(destination.getBackupDestination()).listFiles(
				(dir, session) -> session.matches("S\\d{10}") && new File(dir, session + File.separator + name).isFile());
		if (sessions == null || sessions.length == 0) {
			return null;
		}
		Arrays.sort(sessions);
		return new File(sessions[sessions.length - 1], name);
	}

	/**
	 * Deletes the conversion bitmaps (*.hart) of all sessions at the session's destination;
	 * returns those that could not be deleted.
	 */
	public static String[] deleteHartFilesRecursiveAllSession(ReplicationJobScript jobScript, SessionInfo session) {
		List<String> undeleted = new ArrayList<String>();
		File[] sessions = new File(session.getSessionFolder()).getAbsoluteFile().getParentFile()
				.listFiles((dir, name) -> name.matches("S\\d{10}"));
		for (File folder : sessions == null ? new File[0] : sessions) {
			undeleted.addAll(deleteHartFiles(folder));
		}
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
		File[] files = folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".hart"));
		for (File file : files == null ? new File[0] : files) {
			if (!file.delete()) {
				undeleted.add(file.getPath());
			}
		}
		return undeleted;
	}

	public static String date2String(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
	}
}
