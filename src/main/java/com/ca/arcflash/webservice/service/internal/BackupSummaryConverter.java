/*
 * The native backup list is walked in its own order, and the first entry of each type fills that
 * slot, so later entries of the same type are dropped. A null source gives an empty summary.
 */
package com.ca.arcflash.webservice.service.internal;

import com.ca.arcflash.webservice.data.BackupInformationSummary;
import com.ca.arcflash.webservice.data.ProtectionInformation;
import com.ca.arcflash.webservice.jni.model.JBackupInfo;
import com.ca.arcflash.webservice.jni.model.JBackupInfoSummary;

/**
 * Converts the native summary of a destination: its free space and its most recent full,
 * incremental and resync backups.
 */
public class BackupSummaryConverter {

	public BackupInformationSummary convert(JBackupInfoSummary source) {
		BackupInformationSummary summary = new BackupInformationSummary();
		if (source == null) {
			return summary;
		}
		summary.setDestinationCapacity(source.getDestinationCapacity());
		if (source.getBackupInfoList() != null) {
			for (JBackupInfo info : source.getBackupInfoList()) {
				ProtectionInformation recent = new ProtectionInformation();
				// A type that is not a number throws NumberFormatException and aborts the whole
				// conversion; numeric types other than 0, 1 and 2 match no slot.
				recent.setBackupType(Integer.parseInt(info.getType()));
				recent.setSize(info.getSize());
				recent.setLastBackupTime(info.getDate() + " " + info.getTime());
				// Example: entries of types 1, 0, 1 fill the incremental slot with the first and
				// the full slot with the second, and ignore the third.
				if (recent.getBackupType() == 0 && summary.getRecentFullBackup() == null) {
					summary.setRecentFullBackup(recent);
				} else if (recent.getBackupType() == 1 && summary.getRecentIncrementalBackup() == null) {
					summary.setRecentIncrementalBackup(recent);
				} else if (recent.getBackupType() == 2 && summary.getRecentResyncBackup() == null) {
					summary.setRecentResyncBackup(recent);
				}
			}
		}
		return summary;
	}
}
