/*
 * A null array gives an empty list, and null entries are skipped, so the list can be shorter than
 * the array.
 */
package com.ca.arcflash.webservice.service.internal;

import java.util.ArrayList;
import java.util.List;

import com.ca.arcflash.service.jni.model.JProtectionInfo;
import com.ca.arcflash.webservice.data.ProtectionInformation;

/**
 * Converts the native protection information: full backups are type 0, the others type 1.
 */
public class ProtectionInformationConverter {

	public List<ProtectionInformation> convert(JProtectionInfo[] sources, boolean isDedupe) {
		List<ProtectionInformation> result = new ArrayList<ProtectionInformation>();
		if (sources == null) {
			return result;
		}
		for (JProtectionInfo source : sources) {
			if (source == null) {
				continue;
			}
			ProtectionInformation info = new ProtectionInformation();
			// The comparison ignores case, so "FULL" also gives 0; any other text, null included,
			// gives 1.
			info.setBackupType("full".equalsIgnoreCase(source.getType()) ? 0 : 1);
			info.setCount(source.getCount());
			info.setSize(source.getSize());
			info.setLastBackupTime(source.getLastBackupTime());
			// Every entry gets the same dedupe flag.
			info.setDedupe(isDedupe);
			result.add(info);
		}
		return result;
	}
}
