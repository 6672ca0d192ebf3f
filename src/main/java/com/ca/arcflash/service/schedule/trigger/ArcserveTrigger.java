package com.ca.arcflash.service.schedule.trigger;

import java.util.Date;

import org.quartz.JobKey;
import org.quartz.TriggerKey;
import org.quartz.impl.triggers.SimpleTriggerImpl;

import com.ca.arcflash.webservice.util.ScheduleUtils;

/**
 * A trigger of an advanced schedule: it repeats at a fixed interval from its start time. Its
 * priority tells period backups (150 daily, 200 weekly, 250 monthly, 350 annually) from repeating
 * ones.
 */
public class ArcserveTrigger extends SimpleTriggerImpl {
	/**
	 * Kept at 1 while the serialized form of the trigger is unchanged.
	 */
	private static final long serialVersionUID = 1L;

	public void setJobKey(JobKey key) {
		super.setJobKey(key);
	}

	/**
	 * Sets the trigger's own key, while setJobKey names the job it fires.
	 */
	public void setTriggerKey(TriggerKey key) {
		setKey(key);
	}

	/**
	 * No period backup of higher priority is kept for the time in ScheduleUtils' conflicts.
	 */
	public boolean isNotConflictWithPriorityAfter(Date time) {
		// The conflict map is keyed by milliseconds, so only a conflict at exactly the same
		// millisecond counts.
		return !ScheduleUtils.getMakeup().getConflictTimeAndFlag().containsKey(time.getTime());
	}
}
