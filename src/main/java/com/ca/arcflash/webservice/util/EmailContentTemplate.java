package com.ca.arcflash.webservice.util;

import java.text.SimpleDateFormat;

import com.ca.arcflash.webservice.data.activitylog.ActivityLog;
import com.ca.arcflash.webservice.data.activitylog.ActivityLogResult;

/**
 * The parts of alert mails: the HTML head and the job's activity log as a table or as text.
 */
public class EmailContentTemplate {
	private static final String[] LEVELS = { "Information", "Warning", "Error" };

	public static String getHTMLHeaderSection() {
		return "<HTML><HEAD><META http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"></HEAD>\n";
	}

	/**
	 * The entries of the job as rows of a table: level, time, text.
	 */
	public static String convertLogToHtml(ActivityLogResult logs, long jobID) {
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
		return log.getLevel() >= 0 && log.getLevel() < LEVELS.length ? LEVELS[(int) log.getLevel()] : "";
	}

	private static String time(ActivityLog log) {
		return log.getTime() == null ? "" : new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(log.getTime());
	}
}
