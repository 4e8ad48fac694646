package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Google Analytics tracker (Google Play Services): keeps the hits it is sent
 * instead of sending them to Google's servers.
 */
public class Tracker {
	public final String trackingId;
	public final List<Map<String, String>> hits = new ArrayList<>();
	public String screenName;
	public boolean advertisingIdCollection;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void send(Map<String, String> params) {
		Log.i("Tracker", trackingId + " " + params);
		hits.add(params);
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void enableAdvertisingIdCollection(boolean enabled) {
		advertisingIdCollection = enabled;
	}

	/** The ga_trackingId string of a tracker configuration xml. */
	static String readTrackingId(Context context, int configResId) {
		XmlResourceParser p = context.getResources().getXml(configResId);
		try {
			for (int e = p.getEventType(); e != XmlResourceParser.END_DOCUMENT; e = p.next())
				if (e == XmlResourceParser.START_TAG && "ga_trackingId".equals(p.getAttributeValue(null, "name"))) return p.nextText();
			return null;
		} catch (Exception ex) {
			throw new IllegalArgumentException("Bad tracker configuration", ex);
		} finally {
			p.close();
		}
	}
}
