package com.ca.arcflash.webservice.service;

import java.util.Date;

import com.ca.arcflash.service.jni.model.JRestorePoint;
import com.ca.arcflash.webservice.data.restore.RecoveryPoint;

/**
 * Restores of the agent's recovery points, and the recovery points at a destination.
 */
public class RestoreService extends BaseService {
	private static final RestoreService instance = new RestoreService();

	public static RestoreService getInstance() {
		return instance;
	}

	/**
	 * The recovery points made at the destination between begin and end.
	 */
	public RecoveryPoint[] getRecoveryPoints(String destination, String domain, String userName, String password,
			Date begin, Date end, boolean detail) throws ServiceException {
		JRestorePoint[] points = getNativeFacade().getRestorePoints(destination, domain, userName, password, begin,
				end, detail);
		RecoveryPoint[] result = new RecoveryPoint[points.length];
		for (int i = 0; i < points.length; i++) {
			RecoveryPoint point = new RecoveryPoint();
			point.setPath(points[i].getSessionID());
			point.setTime(parse(points[i].getDate() + " " + points[i].getTime()));
			point.setBackupType(Integer.parseInt(points[i].getBackupType()));
			point.setBackupStatus(Integer.parseInt(points[i].getBackupStatus()));
			point.setPeriodRetentionFlag((int) points[i].getDwBKAdvSchFlag());
			point.setDataSize(points[i].getDataSize());
			result[i] = point;
		}
		return result;
	}

	private static Date parse(String utcTime) throws ServiceException {
		java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		try {
			return format.parse(utcTime);
		} catch (java.text.ParseException e) {
			throw new ServiceException(e.getMessage(), com.ca.arcflash.webservice.FlashServiceErrorCode.Common_ErrorOccursInService);
		}
	}
}
