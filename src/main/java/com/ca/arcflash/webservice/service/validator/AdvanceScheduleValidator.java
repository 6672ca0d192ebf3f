/*
 * Rejects an advanced schedule with a bad day entry or a bad repeating item. It walks each day
 * entry and then each item of that day, and throws a ServiceException with an empty message on the
 * first one that fails.
 */
package com.ca.arcflash.webservice.service.validator;

import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.data.AdvanceSchedule;
import com.ca.arcflash.webservice.data.DailyScheduleDetailItem;
import com.ca.arcflash.webservice.data.ScheduleDetailItem;
import com.ca.arcflash.webservice.service.ServiceException;

/**
 * Checks advanced schedules: each day is a day of the week (1 to 7), and each repeating item
 * starts before it ends.
 */
public class AdvanceScheduleValidator {

	public static void validateAdvanceSchedule(AdvanceSchedule schedule, boolean checkDays, boolean checkPeriods)
			throws ServiceException {
		// A missing schedule or a missing day list passes without error.
		if (schedule == null || schedule.getDailyScheduleDetailItems() == null) {
			return;
		}
		for (DailyScheduleDetailItem day : schedule.getDailyScheduleDetailItems()) {
			// Days are checked only when checkDays is true, so with it false a day of 0 or 8
			// passes.
			if (checkDays && (day.getDayofWeek() < 1 || day.getDayofWeek() > 7)) {
				throw new ServiceException("", FlashServiceErrorCode.Common_ErrorOccursInService);
			}
			if (day.getScheduleDetailItems() == null) {
				continue;
			}
			for (ScheduleDetailItem item : day.getScheduleDetailItems()) {
				// An item with no end time passes. One that ends exactly at its start also passes,
				// because before is strict.
				if (item.getEndTime() != null && item.getEndTime().before(item.getStartTime())) {
					throw new ServiceException("", FlashServiceErrorCode.Common_ErrorOccursInService);
				}
			}
		}
	}
}
