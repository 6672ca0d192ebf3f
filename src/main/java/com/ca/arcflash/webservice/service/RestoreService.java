package com.ca.arcflash.webservice.service;

import com.ca.arcflash.service.jni.model.JRestorePoint;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.data.restore.RecoveryPoint;

/**
 * The recovery points (backup sessions) at a backup destination.
 */
public class RestoreService extends BaseService {
	private static final Logger logger = Logger.getLogger(RestoreService.class);
	private static final RestoreService instance = new RestoreService();

	public static RestoreService getInstance() {
		return instance;
	}

	/**
	 * The recovery points at the destination taken from begin to end, oldest first; each session
	 * folder Snnnnnnnnnn holds the session's properties.
	 */
	public RecoveryPoint[] getRecoveryPoints(String destination, String domain, String userName, String password,
			Date begin, Date end, boolean detail) throws ServiceException {
		File folder = new File(destination);
		String[] sessions = folder.list((dir, name) -> name.matches("S\\d{10}"));
		if (sessions == null) {
			throw new ServiceException("Cannot read the destination " + destination,
					FlashServiceErrorCode.Common_ErrorOccursInService);
		}
		Arrays.sort(sessions);
		List<RecoveryPoint> points = new ArrayList<RecoveryPoint>();
		for (String session : sessions) {
			Properties props = new Properties();
			try (InputStream in = new FileInputStream(new File(new File(folder, session), "session.properties"))) {
				props.load(in);
			} catch (IOException e) {
				logger.warn("Skip session " + session + " without properties: " + e.getMessage());
				continue;
			}
			Date time = new Date(Long.parseLong(props.getProperty("time", "0")));
			if ((begin != null && time.before(begin)) || (end != null && time.after(end))) {
				continue;
			}
			RecoveryPoint point = new RecoveryPoint();
			point.setTime(time);
			point.setPath("VStore\\" + session);
			point.setSessionGuid(props.getProperty("sessionGuid"));
			point.setEncryptPasswordHash(props.getProperty("encryptPasswordHash"));
			point.setEncryptType(Long.parseLong(props.getProperty("encryptType", "0")));
			point.setAROverallTestResult(Long.parseLong(props.getProperty("arOverallTestResult", "2")));
			point.setPeriodRetentionFlag(Long.parseLong(props.getProperty("periodRetentionFlag", "0")));
			point.setBackupType(Integer.parseInt(props.getProperty("jobMethod", "0")));
			point.setBackupStatus(1);
			points.add(point);
		}
		return points.toArray(new RecoveryPoint[points.size()]);
	}

}
