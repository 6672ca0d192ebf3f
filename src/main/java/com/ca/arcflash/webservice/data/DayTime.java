/*
 * Holds a time of day as a separate hour and minute, and compares and hashes instances by their
 * total minutes from midnight, so two instances are equal whenever they denote the same minute.
 */
package com.ca.arcflash.webservice.data;

/**
 * A time of day in hours and minutes; 24:00 is the end of the day.
 */
public class DayTime {
	public static final DayTime BEGINNING_OF_DAY = new DayTime(0, 0);
	/**
	 * Hour 24 is allowed, so minutes() gives 1440, which is after every time in an ordinary day.
	 */
	public static final DayTime END_OF_DAY = new DayTime(24, 0);

	private int hour;
	private int minute;

	public DayTime() {
	}

	public DayTime(int hour, int minute) {
		this.hour = hour;
		this.minute = minute;
	}

	public int getHour() {
		return hour;
	}
	public void setHour(int hour) {
		this.hour = hour;
	}
	public int getMinute() {
		return minute;
	}
	public void setMinute(int minute) {
		this.minute = minute;
	}

	private int minutes() {
		// For example, 1:30 gives 1*60+30 = 90. No range is checked, so 0:90 also gives 90 and
		// equals 1:30.
		return hour * 60 + minute;
	}

	public boolean after(DayTime other) {
		return minutes() > other.minutes();
	}

	public boolean before(DayTime other) {
		return minutes() < other.minutes();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof DayTime && ((DayTime) obj).minutes() == minutes();
	}

	@Override
	public int hashCode() {
		// Agrees with equals, because equal minute totals give equal hash codes.
		return minutes();
	}
}
