package com.ca.arcflash.webservice.service.internal;

import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import com.ca.arcflash.webservice.data.restore.CopyJob;
import com.ca.arcflash.webservice.data.restore.RecoveryPoint;
import com.ca.arcflash.webservice.jni.WSJNI;
import com.ca.arcflash.webservice.jni.model.JBackupInfo;
import com.ca.arcflash.webservice.jni.model.JJobScript;

/**
 * Converts native backups to recovery points, and copy jobs to native job scripts.
 */
public class RecoveryPointConverter {

	/**
	 * One recovery point for each backup, with its time (the native date and time are UTC), type
	 * and size.
	 */
	public RecoveryPoint[] convert2RecoveryPointsFromBackupInfo(JBackupInfo[] infos, boolean useBackupSet) {
		if (infos == null) {
			return new RecoveryPoint[0];
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Parsed as UTC, so the point holds the same instant whatever this machine's zone is.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		RecoveryPoint[] points = new RecoveryPoint[infos.length];
		for (int i = 0; i < infos.length; i++) {
			RecoveryPoint point = new RecoveryPoint();
			try {
				// A date or time that does not parse leaves the point without a time rather than
				// failing the whole list.
				point.setTime(format.parse(infos[i].getDate() + " " + infos[i].getTime()));
			} catch (ParseException e) {
				point.setTime(null);
			}
			// The type has to be numeric text, or parseInt throws and no points are returned.
			point.setBackupType(Integer.parseInt(infos[i].getType()));
			// 1 only for FINISHED, in any case; every other status, null included, gives 0.
			point.setBackupStatus("FINISHED".equalsIgnoreCase(infos[i].getStatus()) ? 1 : 0);
			point.setDataSize(infos[i].getSize());
			points[i] = point;
		}
		return points;
	}

	/**
	 * The native copy of the job's session (the session's folder under the session path) to its
	 * destination, or to its cloud destination, started from this machine. With no such session the
	 * script names no source, so the engine fails the copy.
	 */
	public JJobScript convert2JobScript(CopyJob job, String localMachineName) throws UnknownHostException {
		JJobScript js = new JJobScript();
		js.setUsJobType(job.getJobType());
		String session = job.getSessionPath() == null ? null
				: WSJNI.getSessPathByNo(job.getSessionPath(), job.getSessionNumber());
		js.setPwszSrcPath(session);
		js.setPwszDestPath(job.getDestinationPath());
		js.setPwszUserName(job.getDestinationUserName());
		js.setPwszPassword(job.getDestinationPassword());
		js.setVmInstanceUUID(job.getVmInstanceUUID());
		js.setCloudInfo(job.getCloudInfo());
		// The local machine's name goes in the comments field.
		js.setPwszComments(localMachineName);
		return js;
	}
}
