package com.ca.arcflash.webservice.jni;

import com.ca.arcflash.webservice.jni.model.JRWLong;

/**
 * Stand-in for the native helper calls (JNI) of the web service. Registry reads answer "not set"
 * (a nonzero result).
 */
public class WSJNI {
	public static int GetRegIntValue(String key, String valueName, String rootPath, JRWLong value) {
		return 2;
	}
}
