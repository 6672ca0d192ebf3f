package com.ca.arcflash.webservice.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerKey;
import org.quartz.impl.matchers.GroupMatcher;
import org.quartz.impl.triggers.SimpleTriggerImpl;

import com.ca.arcflash.webservice.scheduler.ConfilctData;

/**
 * Quartz trigger helpers.
 */
public class ScheduleUtils {
	/**
	 * There is one Makeup for the whole process, and every caller of getMakeup gets the same map.
	 */
	private static final Makeup makeup = new Makeup();

	/**
	 * The times at which period backups of advanced schedules conflict.
	 */
	public static class Makeup {
		/**
		 * Each key holds one ConfilctData. The map starts empty and is filled only by callers.
		 */
		private final HashMap<Long, ConfilctData> conflictTimeAndFlag = new HashMap<Long, ConfilctData>();

		public HashMap<Long, ConfilctData> getConflictTimeAndFlag() {
			return conflictTimeAndFlag;
		}
	}

	public static Makeup getMakeup() {
		return makeup;
	}

	/**
	 * A trigger that fires now and then repeatCount more times, repeatInterval milliseconds
	 * apart.
	 */
	public static SimpleTriggerImpl makeImmediateTrigger(int repeatCount, long repeatInterval) {
		SimpleTriggerImpl trigger = new SimpleTriggerImpl();
		trigger.setStartTime(new Date());
		// A repeatCount of 0 fires once. For example, 2 and 60000 fire now, after one minute and
		// after two minutes.
		trigger.setRepeatCount(repeatCount);
		trigger.setRepeatInterval(repeatInterval);
		// The nanoTime suffix gives each immediate trigger its own name.
		trigger.setName("ImmediateTrigger_" + System.nanoTime());
		return trigger;
	}

	/**
	 * The names of the triggers of the group.
	 */
	public static String[] getTriggerNames(Scheduler scheduler, String group) throws SchedulerException {
		List<String> names = new ArrayList<String>();
		// The group name must match exactly; an unknown group gives an empty array.
		for (TriggerKey key : scheduler.getTriggerKeys(GroupMatcher.triggerGroupEquals(group))) {
			names.add(key.getName());
		}
		return names.toArray(new String[0]);
	}
}
