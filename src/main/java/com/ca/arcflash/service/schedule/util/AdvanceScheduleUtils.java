package com.ca.arcflash.service.schedule.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import com.ca.arcflash.service.schedule.trigger.ArcserveTrigger;
import com.ca.arcflash.webservice.data.AdvanceSchedule;
import com.ca.arcflash.webservice.data.DailyScheduleDetailItem;
import com.ca.arcflash.webservice.data.PeriodSchedule;
import com.ca.arcflash.webservice.data.PeriodScheduleItem;
import com.ca.arcflash.webservice.data.ScheduleDetailItem;

/**
 * Reads advanced schedules. The period backups are numbered by their retention flag: 1 daily,
 * 2 weekly, 4 monthly, 16 annually.
 */
public class AdvanceScheduleUtils {
	/**
	 * 7 days of 86,400,000 ms each: 604,800,000 ms.
	 */
	private static final long WEEK_MILLIS = 7 * 24 * 3600 * 1000L;
	/**
	 * IDENTITIES and FLAGS pair by index: getIdentity and getRetentionValue both read the same
	 * position, so reordering one means reordering the other. 8 is no period.
	 */
	private static final String[] IDENTITIES = { "daily", "weekly", "monthly", "annually" };
	private static final int[] FLAGS = { 1, 2, 4, 16 };

	/**
	 * Now, in the server's time zone.
	 */
	public static Calendar getServerCalendar() {
		return Calendar.getInstance();
	}

	/**
	 * One weekly trigger for each time a repeating item of a day fires: from its start time to its
	 * end time, every interval minutes.
	 */
	public static List<ArcserveTrigger> getArchiveTriggers(AdvanceSchedule schedule) {
		List<ArcserveTrigger> triggers = new ArrayList<ArcserveTrigger>();
		if (schedule == null || schedule.getDailyScheduleDetailItems() == null) {
			return triggers;
		}
		for (DailyScheduleDetailItem day : schedule.getDailyScheduleDetailItems()) {
			if (day.getScheduleDetailItems() == null) {
				continue;
			}
			for (ScheduleDetailItem item : day.getScheduleDetailItems()) {
				// Minutes since midnight, so 09:30 is 570.
				int start = item.getStartTime().getHour() * 60 + item.getStartTime().getMinute();
				// With no end time, the item fires once, at its start.
				int end = item.getEndTime() == null ? start : item.getEndTime().getHour() * 60 + item.getEndTime().getMinute();
				// The step is at least 1 so that an interval of 0 or less cannot loop forever, and
				// the break below then keeps only the first time. For 09:00 to 10:00 every 30
				// minutes, minutes 540, 570 and 600 give three triggers.
				for (int minute = start; minute <= end; minute += Math.max(item.getInterval(), 1)) {
					ArcserveTrigger trigger = new ArcserveTrigger();
					trigger.setStartTime(nextWeekly(day.getDayofWeek(), minute, schedule.getScheduleStartTime()));
					// Each trigger repeats every week forever, so one trigger stands for one
					// weekday at one minute.
					trigger.setRepeatInterval(WEEK_MILLIS);
					trigger.setRepeatCount(ArcserveTrigger.REPEAT_INDEFINITELY);
					triggers.add(trigger);
					if (item.getInterval() <= 0) {
						break;
					}
				}
			}
		}
		return triggers;
	}

	/**
	 * The first time on or after the schedule's start that falls on the weekday at the minute of
	 * the day.
	 */
	private static Date nextWeekly(int dayOfWeek, int minuteOfDay, long scheduleStartTime) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(scheduleStartTime);
		// Keeps the date of the schedule's start but takes the given time of day, with seconds and
		// milliseconds cleared.
		cal.set(Calendar.HOUR_OF_DAY, minuteOfDay / 60);
		cal.set(Calendar.MINUTE, minuteOfDay % 60);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// dayOfWeek must be a Calendar weekday (1 Sunday to 7 Saturday), or no day matches and
		// this never ends. At most 7 days are added: on the right weekday but before the start, it
		// moves on a whole week.
		while (cal.get(Calendar.DAY_OF_WEEK) != dayOfWeek || cal.getTimeInMillis() < scheduleStartTime) {
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
		return cal.getTime();
	}

	/**
	 * Some day of the schedule limits throttling.
	 */
	public static boolean hasThrottleSchedule(AdvanceSchedule schedule) {
		if (schedule.getDailyScheduleDetailItems() == null) {
			return false;
		}
		for (DailyScheduleDetailItem day : schedule.getDailyScheduleDetailItems()) {
			if (day.getThrottleItems() != null && !day.getThrottleItems().isEmpty()) {
				return true;
			}
		}
		return false;
	}

	public static boolean isPeriodScheduleEnabled(AdvanceSchedule schedule) {
		return schedule != null && schedule.getPeriodSchedule() != null && schedule.getPeriodSchedule().isEnabled();
	}

	/**
	 * The daily, weekly, monthly and annual backups, in that order.
	 */
	public static List<PeriodScheduleItem> convertToList(PeriodSchedule schedule) {
		// Same order as FLAGS and IDENTITIES.
		return Arrays.asList(schedule.getDaySchedule(), schedule.getWeekSchedule(), schedule.getMonthSchedule(),
				schedule.getAnnualSchedule());
	}

	public static boolean isPeriod(int periodFlag) {
		return getIdentity(periodFlag) != null;
	}

	/**
	 * daily, weekly, monthly or annually for a period flag; null for any other value.
	 */
	public static String getIdentity(int periodFlag) {
		for (int i = 0; i < FLAGS.length; i++) {
			if (FLAGS[i] == periodFlag) {
				return IDENTITIES[i];
			}
		}
		return null;
	}

	/**
	 * The period flag of an identity (daily, weekly, monthly, annually); 0 for any other.
	 */
	public static int getRetentionValue(String identity) {
		for (int i = 0; i < IDENTITIES.length; i++) {
			// equalsIgnoreCase is false for null, so a null identity gives 0.
			if (IDENTITIES[i].equalsIgnoreCase(identity)) {
				return FLAGS[i];
			}
		}
		return 0;
	}

	public static int getRetentionValue(PeriodScheduleItem item) {
		return getRetentionValue(item.getIdentity());
	}

	/**
	 * The current day, week, month or year the identity names: its beginning and the beginning of
	 * the next one.
	 */
	public static Date[] getTimeRange(String identity, PeriodScheduleItem item) {
		// Today at midnight, in the default time zone. The range is begin inclusive to end
		// exclusive.
		Calendar begin = Calendar.getInstance();
		begin.set(Calendar.HOUR_OF_DAY, 0);
		begin.set(Calendar.MINUTE, 0);
		begin.set(Calendar.SECOND, 0);
		begin.set(Calendar.MILLISECOND, 0);
		Calendar end = (Calendar) begin.clone();
		switch (getRetentionValue(identity)) {
		case 2:
			// The week begins on the first day of the week of the default locale.
			begin.set(Calendar.DAY_OF_WEEK, begin.getFirstDayOfWeek());
			end.setTime(begin.getTime());
			end.add(Calendar.WEEK_OF_YEAR, 1);
			break;
		case 4:
			begin.set(Calendar.DAY_OF_MONTH, 1);
			end.setTime(begin.getTime());
			end.add(Calendar.MONTH, 1);
			break;
		case 16:
			begin.set(Calendar.DAY_OF_YEAR, 1);
			end.setTime(begin.getTime());
			end.add(Calendar.YEAR, 1);
			break;
		// Daily and any unknown identity both give today until midnight of tomorrow.
		default:
			end.add(Calendar.DAY_OF_MONTH, 1);
		}
		return new Date[] { begin.getTime(), end.getTime() };
	}
}
