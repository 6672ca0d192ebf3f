package com.ca.arcflash.webservice.scheduler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.quartz.DailyTimeIntervalScheduleBuilder;
import org.quartz.DateBuilder.IntervalUnit;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.SchedulerException;
import org.quartz.TimeOfDay;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

import com.ca.arcflash.webservice.data.AdvanceSchedule;
import com.ca.arcflash.webservice.data.DailyScheduleDetailItem;
import com.ca.arcflash.webservice.data.DayTime;
import com.ca.arcflash.webservice.data.ScheduleDetailItem;
import com.ca.arcflash.webservice.service.BaseService;

/**
 * Keeps one ArScheduledJob per assured recovery task on the scheduler, firing in the time slots of
 * the task's advanced schedule, and the nodes (with their data stores) the task runs for.
 */
public class ArSchedulerManager {
	private static final Logger logger = Logger.getLogger(ArSchedulerManager.class);
	private static final ArSchedulerManager instance = new ArSchedulerManager();

	public static final String AR_JOB_GROUP = "AssuredRecovery";

	/**
	 * Task uuid to (node uuid to data store uuid).
	 */
	private final Map<String, Map<String, String>> taskNodes = new ConcurrentHashMap<String, Map<String, String>>();

	public static ArSchedulerManager getInstance() {
		return instance;
	}

	/**
	 * The nodes of the task with their data stores; empty when the task is not scheduled.
	 */
	public Map<String, String> getNodes(String taskUUID) {
		// Task uuids are upper-cased on every access, so uuids differing only in case are one
		// task. A null uuid throws NullPointerException.
		Map<String, String> nodes = taskNodes.get(taskUUID.toUpperCase());
		// Returns a copy, so callers cannot change the nodes held here.
		return nodes == null ? new HashMap<String, String>() : new HashMap<String, String>(nodes);
	}

	/**
	 * Whether now is in a time slot of the schedule: a slot holds its start and not its end, an end
	 * of 00:00 is the end of the day. A schedule without slots holds every time.
	 */
	public boolean isInTimeRange(AdvanceSchedule schedule) {
		if (schedule == null) {
			return true;
		}
		Calendar now = Calendar.getInstance();
		DayTime time = new DayTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
		boolean hasSlot = false;
		// The list of days must not be null.
		for (DailyScheduleDetailItem day : schedule.getDailyScheduleDetailItems()) {
			if (day.getScheduleDetailItems() == null) {
				continue;
			}
			for (ScheduleDetailItem slot : day.getScheduleDetailItems()) {
				hasSlot = true;
				DayTime end = slot.getEndTime().equals(DayTime.BEGINNING_OF_DAY) ? DayTime.END_OF_DAY : slot.getEndTime();
				if (day.getDayofWeek() == now.get(Calendar.DAY_OF_WEEK) && !time.before(slot.getStartTime())
						&& time.before(end)) {
					return true;
				}
			}
		}
		// Reached only when no slot holds now, so the result is true only if the schedule has no
		// slot at all.
		return !hasSlot;
	}

	/**
	 * Adds the node to the task and (re)schedules the task's job with the schedule.
	 */
	public synchronized void addScheduler(String taskUUID, AdvanceSchedule schedule, String nodeUUID,
			String dataStoreUUID) {
		String task = taskUUID.toUpperCase();
		Map<String, String> nodes = taskNodes.get(task);
		if (nodes == null) {
			nodes = new ConcurrentHashMap<String, String>();
			taskNodes.put(task, nodes);
		}
		// A null data store is stored as "" because ConcurrentHashMap rejects null values.
		nodes.put(nodeUUID, dataStoreUUID == null ? "" : dataStoreUUID);
		// The job key uses the upper-cased uuid, while the job data keeps taskUUID as given.
		JobDetail job = JobBuilder.newJob(ArScheduledJob.class).withIdentity(task, AR_JOB_GROUP)
				.usingJobData(ArScheduledJob.AR_TASK_UUID, taskUUID).build();
		List<Trigger> triggers = new ArrayList<Trigger>();
		for (DailyScheduleDetailItem day : schedule.getDailyScheduleDetailItems()) {
			if (day.getScheduleDetailItems() == null) {
				continue;
			}
			for (ScheduleDetailItem slot : day.getScheduleDetailItems()) {
				// The index counts across all days, keeping names unique: "ABC-2-0", "ABC-2-1",
				// "ABC-3-2".
				triggers.add(TriggerBuilder.newTrigger()
						.withIdentity(task + "-" + day.getDayofWeek() + "-" + triggers.size(), AR_JOB_GROUP)
						.withSchedule(toSchedule(day.getDayofWeek(), slot)).forJob(job).build());
			}
		}
		try {
			// Deleting first removes the old job and its triggers. Otherwise scheduleJob with
			// replace set to false fails on the existing job.
			BaseService.getScheduler().deleteJob(job.getKey());
			BaseService.getScheduler().scheduleJob(job, new HashSet<Trigger>(triggers), false);
			logger.info("Scheduled AR task " + taskUUID + " with " + triggers.size() + " time slots for node "
					+ nodeUUID);
		} catch (SchedulerException e) {
			// The failure is only logged; the node stays recorded for the task.
			logger.error("Fail to schedule AR task " + taskUUID, e);
		}
	}

	/**
	 * Takes the node off the task; the task's job goes when no node is left.
	 */
	public synchronized void removeScheduler(String taskUUID, String nodeUUID) {
		String task = taskUUID.toUpperCase();
		Map<String, String> nodes = taskNodes.get(task);
		// An unknown task still has its job deleted.
		if (nodes != null) {
			nodes.remove(nodeUUID);
			// The job stays as long as any node remains.
			if (!nodes.isEmpty()) {
				return;
			}
			taskNodes.remove(task);
		}
		try {
			BaseService.getScheduler().deleteJob(new JobKey(task, AR_JOB_GROUP));
			logger.info("Unscheduled AR task " + taskUUID);
		} catch (SchedulerException e) {
			logger.error("Fail to unschedule AR task " + taskUUID, e);
		}
	}

	/**
	 * Fires on the day at the slot's start and every interval until its end; a slot without
	 * interval fires once.
	 */
	private DailyTimeIntervalScheduleBuilder toSchedule(int dayOfWeek, ScheduleDetailItem slot) {
		DayTime end = slot.getEndTime();
		// TimeOfDay cannot be 24:00, so an end of 00:00 or end of day becomes 23:59:59.
		TimeOfDay endTime = end.equals(DayTime.BEGINNING_OF_DAY) || end.equals(DayTime.END_OF_DAY)
				? TimeOfDay.hourMinuteAndSecondOfDay(23, 59, 59)
				: TimeOfDay.hourAndMinuteOfDay(end.getHour(), end.getMinute());
		// Quartz numbers weekdays Sunday 1 like Calendar, so the day is passed unchanged.
		DailyTimeIntervalScheduleBuilder builder = DailyTimeIntervalScheduleBuilder.dailyTimeIntervalSchedule()
				.onDaysOfTheWeek(dayOfWeek)
				.startingDailyAt(TimeOfDay.hourAndMinuteOfDay(slot.getStartTime().getHour(),
						slot.getStartTime().getMinute()))
				.endingDailyAt(endTime);
		if (slot.getInterval() <= 0) {
			// A 24-hour interval fits only the start time into the daily window, so the slot fires
			// once.
			return builder.withIntervalInHours(24);
		}
		return builder.withInterval(slot.getInterval(),
				slot.getIntervalUnit() == ScheduleDetailItem.HOUR ? IntervalUnit.HOUR : IntervalUnit.MINUTE);
	}
}
