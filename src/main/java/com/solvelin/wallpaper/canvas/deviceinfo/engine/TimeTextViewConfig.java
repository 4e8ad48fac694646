/*
 * Draws a clock string: each draw formats the Calendar from setCalendar with a US-locale
 * SimpleDateFormat and passes the result to the inherited text drawing. Either initialize or
 * setTimeFormat must build the formatter before the first draw.
 */
package com.solvelin.wallpaper.canvas.deviceinfo.engine;

import android.graphics.Canvas;
import android.support.annotation.NonNull;

import com.solvelin.wallpaper.canvas.engine.CanvasParams;
import com.solvelin.wallpaper.canvas.engine.TextViewConfig;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TimeTextViewConfig extends TextViewConfig {
	Calendar time;

	public TimeTextViewConfig(CanvasParams params, float parentX, float parentY) {
		super(params, parentX, parentY);
	}

	public void setCalendar(Calendar time) {
		this.time = time;
	}


	String TIME_FORMAT = "'EEE, yyyy-MM-dd HH:mm:ss'";
	protected transient SimpleDateFormat mFormatter;
	protected transient String mFormatterError;

	boolean blinkSeconds = false;


	@Override
	public void initialize(@NonNull String parentPath) {
		super.initialize(parentPath);

		updateFormatter();
	}

	void updateFormatter() {
		String format = "'" + TIME_FORMAT + "'"; // Protect for simple SimpleFormatter
		// For example, the default pattern becomes ''EEE, yyyy-MM-dd HH:mm:ss'', and cutting both
		// doubled quotes leaves EEE, yyyy-MM-dd HH:mm:ss.
		if(format.startsWith("''"))
			format = format.substring(2);
		if(format.endsWith("''"))
			format = format.substring(0, format.length() - 2);

		try {
			mFormatterError = null;
			mFormatter = new SimpleDateFormat(format, Locale.US);
		} catch(Throwable ex) {
			// On an invalid pattern the previous formatter is kept, but getOutputText returns this
			// message instead of using it.
			mFormatterError = ex.getMessage(); // Will show ex.msg to user
		}
	}


	protected String getOutputText(Calendar c) {
		String ret = mFormatterError;
		if(ret == null) {
			ret = mFormatter.format(c.getTime());
			// Colons show for the first 500 ms of each second and become spaces after that, so
			// 12:30:05 at 700 ms draws as 12 30 05.
			if(blinkSeconds)
				ret = ret.replace(":", c.getTimeInMillis() % 1000 < 500 ? ":" : " ");
		}
		return ret;
	}

	@Override
	public void draw(Canvas canvas, int bgX, int bgY) {
		// Text is refreshed on every draw to keep it in sync with real time
		setText(getOutputText(time));
		super.draw(canvas, bgX, bgY);
	}

	public void setBlinkSeconds(boolean blinkSeconds) {
		this.blinkSeconds = blinkSeconds;
	}

	public void setTimeFormat(String timeFormat) {
		this.TIME_FORMAT = timeFormat;
		updateFormatter();
	}
}
