package com.ca.arcflash.webservice;

import java.util.Calendar;

import com.ca.arcflash.service.schedule.util.AdvanceScheduleUtils;

/**
 * The service calls of the agent that its other parts use.
 */
public class FlashServiceImpl {

	/**
	 * Now, in the server's time zone.
	 */
	public Calendar getServerCalendar() {
		// Uses the same calendar as the schedule utilities, so both agree on the current time.
		return AdvanceScheduleUtils.getServerCalendar();
	}
}
