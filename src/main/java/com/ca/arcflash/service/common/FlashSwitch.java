package com.ca.arcflash.service.common;

import com.ca.arcflash.webservice.jni.WSJNI;
import com.ca.arcflash.webservice.jni.model.JRWLong;

/**
 * Switches of the service read from the registry.
 */
public class FlashSwitch {
	/**
	 * The value of the switch under the key, or the default when it is not set.
	 */
	public static int getSwitchIntFromReg(String name, int defaultValue, String regRoot) {
		JRWLong value = new JRWLong();
		// Preset to the default, since the native read leaves the value as it is when the switch
		// is not set.
		value.setValue(defaultValue);
		WSJNI.GetRegIntValue(name, "", regRoot, value);
		return (int) value.getValue();
	}
}
