package com.zalvotec.helpers;

public class Str {
	/** First letter upper case; null or empty gives "". */
	public static String capitalize(String s) {
		if (s == null || s.length() == 0) return "";
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}
}
