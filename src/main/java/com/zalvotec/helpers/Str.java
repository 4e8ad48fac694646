package com.zalvotec.helpers;

import com.zalvotec.analytics.EM;

public class Str {
	/** First letter upper case; null or empty gives "". */
	public static String capitalize(String s) {
		return EM.capitalize(s);
	}
}
