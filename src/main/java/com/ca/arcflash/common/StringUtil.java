package com.ca.arcflash.common;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Locale;

public class StringUtil {

	public static boolean isEmptyOrNull(String str) {
		// A string of only spaces is not empty.
		return str == null || str.isEmpty();
	}

	/**
	 * Formats with the English locale, so log lines read the same on every server.
	 */
	public static String enFormat(String format, Object... args) {
		return String.format(Locale.ENGLISH, format, args);
	}

	public static String replaceNull(String str) {
		return str == null ? "" : str;
	}

	/**
	 * The path names an existing file or folder.
	 */
	public static boolean isExistingPath(String path) {
		// Null or empty gives false before any File is made.
		return !isEmptyOrNull(path) && new File(path).exists();
	}

	/**
	 * The elements in order, each as convertObject2String gives it.
	 */
	public static String convertArray2String(Object[] array) {
		if (array == null) {
			return "null";
		}
		StringBuilder text = new StringBuilder("[");
		for (Object element : array) {
			// The builder holds only "[" until the first element, so the comma goes before every
			// element but the first.
			text.append(text.length() > 1 ? ", " : "").append(convertObject2String(element));
		}
		return text.append("]").toString();
	}

	/**
	 * The bean's class and the values of its getters.
	 */
	public static String convertObject2String(Object object) {
		if (object == null) {
			return "null";
		}
		StringBuilder text = new StringBuilder(object.getClass().getSimpleName()).append("{");
		// getMethods gives public methods only, inherited ones included, in no fixed order, so the
		// order of the text can vary.
		for (Method method : object.getClass().getMethods()) {
			String name = method.getName();
			// Only no-argument get/is methods; Object's getClass is left out.
			if (method.getParameterCount() == 0 && method.getDeclaringClass() != Object.class
					&& (name.startsWith("get") || name.startsWith("is"))) {
				try {
					text.append(name).append("=").append(method.invoke(object)).append(";");
				} catch (Exception e) {
					// A getter that throws shows as "name=?;" and the rest still print.
					text.append(name).append("=?;");
				}
			}
		}
		return text.append("}").toString();
	}
}
