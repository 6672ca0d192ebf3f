/*
 * Turns the native engine's restore points for a destination and time range into RecoveryPoint
 * objects. It reads each point's UTC date and time, session number, backup type and status. A null
 * answer from the engine becomes a ServiceException, and a point whose time cannot be parsed is
 * left out.
 */
package com.ca.arcflash.webservice.service;

import com.ca.arcflash.service.jni.model.JRestorePoint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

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
	 * The recovery points at the destination taken from begin to end, oldest first, as the native
	 * engine lists them.
	 */
	public RecoveryPoint[] getRecoveryPoints(String destination, String domain, String userName, String password,
			Date begin, Date end, boolean detail) throws ServiceException {
		JRestorePoint[] restorePoints = getNativeFacade().getRestorePoints(destination, domain, userName, password,
				begin, end, detail);
		if (restorePoints == null) {
			throw new ServiceException("Cannot read the destination " + destination,
					FlashServiceErrorCode.Common_ErrorOccursInService);
		}
		// The date and time strings are read as UTC, whatever the server's own zone is.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		List<RecoveryPoint> points = new ArrayList<RecoveryPoint>();
		for (JRestorePoint restorePoint : restorePoints) {
			RecoveryPoint point = new RecoveryPoint();
			try {
				point.setTime(format.parse(restorePoint.getDate() + " " + restorePoint.getTime()));
			} catch (ParseException e) {
				logger.warn("Skip session " + restorePoint.getSessionID() + " with no time: " + e.getMessage());
				// A point with an unparsable time is dropped, so the result can be shorter than
				// the engine's list.
				continue;
			}
			point.setPath("VStore\\" + restorePoint.getSessionID());
			// The session id is read from its second character on, so an id of X12 gives 12. An id
			// that is too short or not numeric throws an exception that is not caught here.
			point.setSessionID(Long.parseLong(restorePoint.getSessionID().substring(1)));
			point.setSessionGuid(restorePoint.getSessionGuid());
			point.setEncryptPasswordHash(restorePoint.getEncryptPasswordHash());
			point.setEncryptType(restorePoint.getEncryptType());
			point.setAROverallTestResult(restorePoint.getArOverallTestResult());
			point.setPeriodRetentionFlag(restorePoint.getDwBKAdvSchFlag());
			// Backup type and status arrive as strings; a non-numeric one throws
			// NumberFormatException out of this method.
			point.setBackupType(Integer.parseInt(restorePoint.getBackupType()));
			point.setBackupStatus(Integer.parseInt(restorePoint.getBackupStatus()));
			point.setDataSize(restorePoint.getDataSize());
			points.add(point);
		}
		return points.toArray(new RecoveryPoint[points.size()]);
	}

}
