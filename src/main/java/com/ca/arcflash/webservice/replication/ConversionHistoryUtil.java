/*
 * Each lookup rereads the whole properties file, and each update reads it, changes one entry and
 * rewrites the file, so no history is kept in memory between calls. Both public methods
 * synchronize on the instance, which keeps one update's read-modify-write from interleaving with
 * another made through the same instance.
 */
package com.ca.arcflash.webservice.replication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import com.ca.arcflash.common.CommonUtil;

/**
 * The last session converted to each standby VM from each backup destination, kept in
 * Configuration/ConversionHistory.properties of the data folder.
 */
public class ConversionHistoryUtil {
	private static final ConversionHistoryUtil defaultHistory = new ConversionHistoryUtil();

	public static ConversionHistoryUtil getDefaultConversionHistory() {
		return defaultHistory;
	}

	private static File file() {
		return new File(CommonUtil.D2DHAInstallPath + "Configuration", "ConversionHistory.properties");
	}

	/**
	 * Joins the three parts with '|', e.g. "A", "V" and "D1" give the key "A|V|D1".
	 */
	private static String key(String afGuid, String vmGuid, String destination) {
		return afGuid + "|" + vmGuid + "|" + destination;
	}

	private Properties load() throws IOException {
		Properties history = new Properties();
		// With no file yet the history is empty, so a first lookup returns null.
		if (file().isFile()) {
			try (InputStream in = new FileInputStream(file())) {
				history.load(in);
			}
		}
		return history;
	}

	/**
	 * The session name, or null when none was converted.
	 */
	public synchronized String getLastConvertedSession(String afGuid, String vmGuid, String destination) throws IOException {
		return load().getProperty(key(afGuid, vmGuid, destination));
	}

	public synchronized void updateLastConversion(String afGuid, String vmGuid, String destination, String sessionName)
			throws IOException {
		Properties history = load();
		history.setProperty(key(afGuid, vmGuid, destination), sessionName);
		// Creates the Configuration folder when it is missing; if that fails, opening the stream
		// throws IOException.
		file().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file())) {
			history.store(out, "Last converted sessions");
		}
	}
}
