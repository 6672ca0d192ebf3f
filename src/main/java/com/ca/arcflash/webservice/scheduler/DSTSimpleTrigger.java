package com.ca.arcflash.webservice.scheduler;

import java.util.Date;

import org.quartz.impl.triggers.SimpleTriggerImpl;

/**
 * A trigger that repeats at a fixed interval from its start time and can tell when it last
 * fired before a time.
 */
public class DSTSimpleTrigger extends SimpleTriggerImpl {
	private static final long serialVersionUID = 1L;

	/**
	 * The last fire time after from and not after to; null when there is none.
	 */
	public Date getFireTimeBefore(Date from, Date to) {
		long start = getStartTime().getTime();
		if (to.getTime() < start) {
			return null;
		}
		// Counts the whole intervals from the start to "to". With a start of 0, an interval of 60
		// s and "to" at 150 s, the count is 2 and the last fire is at 120 s. A non-positive
		// interval gives the start time.
		long count = getRepeatInterval() <= 0 ? 0 : (to.getTime() - start) / getRepeatInterval();
		if (getRepeatCount() != REPEAT_INDEFINITELY) {
			// A finite trigger cannot fire past its last repeat.
			count = Math.min(count, getRepeatCount());
		}
		Date last = new Date(start + count * getRepeatInterval());
		return last.before(from) ? null : last;
	}
}
