/*
 * Builds the parts of an alert mail body from a job's status and activity log. The two log
 * converters keep only the entries whose job id matches. They format each entry with the shared
 * level and time helpers. getExtendContent builds the summary lines from localized texts in
 * WebServiceMessages, then appends every log entry of the result, whatever its job id.
 */
package com.ca.arcflash.webservice.util;

import java.util.Date;

import java.text.SimpleDateFormat;

import com.ca.arcflash.webservice.data.activitylog.ActivityLog;
import com.ca.arcflash.webservice.data.activitylog.ActivityLogResult;

/**
 * The parts of alert mails: the HTML head and the job's activity log as a table or as text.
 */
public class EmailContentTemplate {
	/**
	 * Indexed by an entry's level, so 0, 1 and 2 map to these names; any other level gives an
	 * empty name.
	 */
	private static final String[] LEVELS = { "Information", "Warning", "Error" };

	public static String getHTMLHeaderSection() {
		return "<HTML><HEAD><META http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"></HEAD>\n";
	}

	/**
	 * The entries of the job as rows of a table: level, time, text.
	 */
	public static String convertLogToHtml(ActivityLogResult logs, long jobID) {
		// The table is opened and closed even when no entry matches, so an empty log gives an
		// empty table, not an empty string.
		StringBuilder html = new StringBuilder("<TABLE border=\"1\">\n");
		for (ActivityLog log : logs.getLogs()) {
			if (log.getJobID() == jobID) {
				html.append("<TR><TD>").append(level(log)).append("</TD><TD>").append(time(log)).append("</TD><TD>")
						.append(log.getMessage()).append("</TD></TR>\n");
			}
		}
		return html.append("</TABLE>").toString();
	}

	/**
	 * The entries of the job, one a line: level, time, text.
	 */
	public static String convertLogToPlainText(ActivityLogResult logs, long jobID) {
		StringBuilder text = new StringBuilder();
		for (ActivityLog log : logs.getLogs()) {
			if (log.getJobID() == jobID) {
				text.append(level(log)).append("\t").append(time(log)).append("\t").append(log.getMessage()).append("\n");
			}
		}
		return text.toString();
	}

	private static String level(ActivityLog log) {
		// A level such as 5 or -1 falls outside the three names and prints as an empty field
		// instead of throwing.
		return log.getLevel() >= 0 && log.getLevel() < LEVELS.length ? LEVELS[(int) log.getLevel()] : "";
	}

	private static String time(ActivityLog log) {
		// An entry with no time gets an empty field.
		return log.getTime() == null ? "" : new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(log.getTime());
	}

	public static String formatDate(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

	/**
	 * The name of a job status: 1 finished, 2 canceled, 3 failed, 7 crashed, 9 incomplete,
	 * 10 finished, 11 skipped, 10000 missed.
	 */
	public static String jobStatus2String(long jobStatus, long jobID, long jobType) {
		String key;
		// The status is cast to int before matching. Statuses 1 and 10 both give the finished
		// text. The job id and type are not read.
		switch ((int) jobStatus) {
		case 1:
		case 10:
			key = "EmailJobStatusFinished";
			break;
		case 2:
			key = "EmailJobStatusCanceled";
			break;
		case 3:
			key = "EmailJobStatusFailed";
			break;
		case 7:
			key = "EmailJobStatusCrashed";
			break;
		case 9:
			key = "EmailJobStatusIncomplete";
			break;
		case 11:
			key = "EmailJobStatusSkipped";
			break;
		case 10000:
			key = "EmailJobStatusMissed";
			break;
		default:
			key = "EmailJobStatusUnknown";
		}
		// A key missing from the server-locale bundle makes ResourceBundle throw
		// MissingResourceException.
		return WebServiceMessages.getResource(key);
	}

	/**
	 * The job's node, id, status, times, source and destination, then its activity log.
	 */
	public static String getExtendContent(EmailContentContext context, String nodeName) {
		// HTML mails end lines with <br> so the summary keeps its line breaks when shown as HTML.
		String lineEnd = context.enableHtml ? "<br>\n" : "\n";
		StringBuilder text = new StringBuilder();
		text.append(WebServiceMessages.getResource("EmailNode", nodeName)).append(lineEnd);
		text.append(WebServiceMessages.getResource("EmailJobID", String.valueOf(context.jobID))).append(lineEnd);
		text.append(WebServiceMessages.getResource("EmailStatus",
				jobStatus2String(context.jobStatus, context.jobID, context.jobType))).append(lineEnd);
		text.append(WebServiceMessages.getResource("EmailExecutionTime", context.executionTime)).append(lineEnd);
		if (context.source != null) {
			text.append(WebServiceMessages.getResource("EmailSource", context.source)).append(lineEnd);
		}
		if (context.destination != null) {
			text.append(WebServiceMessages.getResource("EmailDestination", context.destination)).append(lineEnd);
		}
		if (context.backupSize != null) {
			text.append(WebServiceMessages.getResource("EmailBackupSize", context.backupSize)).append(lineEnd);
		}
		// Source, destination and size are shown whenever they are non-null. The recovery point
		// server name and the URL are also skipped when empty.
		if (context.rpsName != null && !context.rpsName.isEmpty()) {
			text.append(WebServiceMessages.getResource("EmailRPS", context.rpsName)).append(lineEnd);
		}
		if (context.URL != null && !context.URL.isEmpty()) {
			text.append(context.URL).append(lineEnd);
		}
		// Lines are the formatted date, a space and the message. Entries are not filtered by job
		// id, unlike the converters above.
		if (context.result != null && context.result.getLogs() != null) {
			for (ActivityLog log : context.result.getLogs()) {
				text.append(formatDate(log.getTime())).append(" ").append(log.getMessage()).append(lineEnd);
			}
		}
		return text.toString();
	}
}
