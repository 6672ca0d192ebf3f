package com.ca.arcflash.webservice.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import com.ca.arcflash.webservice.data.activitylog.ActivityLog;

/**
 * The text of alert mails of file-share and Office 365 jobs.
 */
public class EmailContentTemplate {

	public static String formatDate(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

	/**
	 * The name of a job status: 1 finished, 2 canceled, 3 failed, 7 crashed, 9 incomplete,
	 * 10 finished, 11 skipped, 10000 missed.
	 */
	public static String jobStatus2String(long jobStatus, long jobID, long jobType) {
		String key;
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
		return WebServiceMessages.getResource(key);
	}

	/**
	 * The job's node, id, status, times, source and destination, then its activity log.
	 */
	public static String getExtendContent(EmailContentContext context, String nodeName) {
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
		if (context.rpsName != null && !context.rpsName.isEmpty()) {
			text.append(WebServiceMessages.getResource("EmailRPS", context.rpsName)).append(lineEnd);
		}
		if (context.URL != null && !context.URL.isEmpty()) {
			text.append(context.URL).append(lineEnd);
		}
		if (context.result != null && context.result.getLogs() != null) {
			for (ActivityLog log : context.result.getLogs()) {
				text.append(formatDate(log.getTime())).append(" ").append(log.getMessage()).append(lineEnd);
			}
		}
		return text.toString();
	}
}
