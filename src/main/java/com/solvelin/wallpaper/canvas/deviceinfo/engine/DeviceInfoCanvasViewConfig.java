/*
 * Builds the device-info wallpaper's view tree: a clock group, a system group of CPU, sensor,
 * storage, compass, battery and CPU-info widgets, and user-set colors, font and options.
 * initialize loads the font name and size and pushes them into each text view before the base
 * initialization runs. It then applies the text color, one shared label bitmap, positions that
 * depend on orientation, and the settings derived from the options. Each draw hands one Calendar
 * to the widgets that use the time, copies the compass angles into the sensors widget, and then
 * lets the base class draw. Settings changes in the nested option and color configs call back into
 * the outer update methods.
 */
package com.solvelin.wallpaper.canvas.deviceinfo.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;

import com.solvelin.wallpaper.canvas.engine.CanvasEngineRenderer;
import com.solvelin.wallpaper.canvas.engine.CanvasParams;
import com.solvelin.wallpaper.canvas.engine.GradientCanvasViewConfig;
import com.solvelin.wallpaper.canvas.engine.TextViewConfig;
import com.solvelin.wallpaper.canvas.engine.ViewConfig;
import com.solvelin.wallpaper.engine.Config;
import com.solvelin.wallpaper.engine.Params;
import com.solvelin.wallpaper.engine.UserConfigurable;
import com.oajoo.wallpaper.canvas.deviceinfo.R;

import java.util.Calendar;

public class DeviceInfoCanvasViewConfig extends GradientCanvasViewConfig {
	@UserConfigurable
	ColorsConfig COLORS = new ColorsConfig(params);
	int COLORS_ICON = R.drawable.ic_color_lens_black_24dp;
	int COLORS_ORDER = 1;
	
	boolean swipeable = false;
	
	@UserConfigurable
	String FONT_FAMILY_NAME = "digital-7.mono";
	int FONT_FAMILY_NAME_ORDER = 2;
	
	/**
	 * Fractions of the canvas used as xPct/yPct positions; in portrait, row1Y is shared by
	 * CPU_LOAD, CPU_FREQUENCY and SENSORS, which sit at col1X, col15X and col2X.
	 */
	float col1X = 0.252f, col15X = 0.4f, col2X = 0.59f;
	float row1Y = 0.14f, row2Y = 0.27f, row3Y = 0.432f, row4Y = 0.8f;
	
	/**
	 * Loaded through initializeField in initialize and given to each TextViewConfig before
	 * super.initialize runs.
	 */
	float fontSize = 66;
	
	@UserConfigurable
	OptionsViewConfig OPTIONS = new OptionsViewConfig(params);
	int OPTIONS_ORDER = 3;
	
	/**
	 * One scaled bitmap created in initialize and shared by every IconTextViewConfig as its label
	 * icon.
	 */
	Bitmap labelsPrefix;
	
	TimeIconTextViewConfig TIME = new TimeIconTextViewConfig(params, col1X, row2Y);
	/**
	 * The hour, colon and minute are grouped around timeX: HOUR is right-aligned to timeX -
	 * timeXspacing and MINUTE is left-aligned from timeX + timeXspacing, so the centred colon
	 * falls between them. Seconds, AM/PM and date are right-aligned at timeXright and stacked by
	 * their y values.
	 */
	private class TimeIconTextViewConfig extends IconTextViewConfig {
		String TEXT = "DATE AND TIME";
		int POSITION_ORDER = -1;
		
		float timeX = 0.192f, timeXspacing = 0.02f, timeXright = 0.42f, timeY = 0.027f;
		
		/**
		 * This format holds only until initialize calls updateHourFormat, which sets 'h' or 'HH'
		 * from the HOUR_FORMAT option.
		 */
		TimeTextViewConfig HOUR = new TimeTextViewConfig(params, timeX - timeXspacing, timeY) {
			String TIME_FORMAT = "'HH'";
			Paint.Align HOR_ALIGN = Paint.Align.RIGHT;
			float FONT_SIZE = 410;
		};
		TimeTextViewConfig SEC_SEP = new TimeTextViewConfig(params, timeX, timeY) {
			String TIME_FORMAT = ":";
			Paint.Align HOR_ALIGN = Paint.Align.CENTER;
			float FONT_SIZE = 410;
		};
		TimeTextViewConfig MINUTE = new TimeTextViewConfig(params, timeX + timeXspacing, timeY) {
			String TIME_FORMAT = "'mm'";
			Paint.Align HOR_ALIGN = Paint.Align.LEFT;
			float FONT_SIZE = 410;
		};
		
		TimeTextViewConfig SECONDS = new TimeTextViewConfig(params, timeXright, 0.034f) {
			String TIME_FORMAT = ":'ss'";
			Paint.Align HOR_ALIGN = Paint.Align.RIGHT;
			float FONT_SIZE = 150;
		};
		TimeTextViewConfig MM = new TimeTextViewConfig(params, timeXright, 0.109f) {
			String TIME_FORMAT = "'a'";
			Paint.Align HOR_ALIGN = Paint.Align.RIGHT;
			float FONT_SIZE = 100;
		};
		
		TimeTextViewConfig DATE = new TimeTextViewConfig(params, timeXright, 0) {
			String TIME_FORMAT = "'dd / MM EEE'";
			Paint.Align HOR_ALIGN = Paint.Align.RIGHT;
		};
		
		TimeIconTextViewConfig(CanvasParams params, float xPct, float yPct) {
			super(params, xPct, yPct);
		}
	}
	
	/**
	 * The child positions given here are the portrait layout; initialize moves CPU_LOAD,
	 * CPU_FREQUENCY, SENSORS and CPU_INFO again on every call, depending on orientation.
	 */
	SystemConfig SYSTEM = new SystemConfig(params, 0, 0);
	class SystemConfig extends ViewConfig<CanvasParams> {
		
		CpuLoadIconTextViewConfig CPU_LOAD = new CpuLoadIconTextViewConfig(params, col1X, row1Y);
		CpuFrequencyIconTextViewConfig CPU_FREQUENCY = new CpuFrequencyIconTextViewConfig(params, col15X, row1Y);
		SensorsIconTextViewConfig SENSORS = new SensorsIconTextViewConfig(params, col2X, row1Y);
		
		StorageIconTextViewConfig STORAGE = new StorageIconTextViewConfig(params, col1X, row3Y);
		CompassIconTextViewConfig COMPASS = new CompassIconTextViewConfig(params, col2X, row3Y);
		
		BatteryIconTextViewConfig BATTERY = new BatteryIconTextViewConfig(params, col2X, 0.644f);
		
		CpuInfoIconTextViewConfig CPU_INFO = new CpuInfoIconTextViewConfig(params, col1X, row4Y);
		
		public SystemConfig(CanvasParams params, float xPct, float yPct) {
			super(params, xPct, yPct);
		}
	}
	
	
	public DeviceInfoCanvasViewConfig(CanvasParams params) {
		super(params);
	}
	
	@Override
	public void initialize(@NonNull final String settingKey) {
		
		this.settingKey = settingKey;
		// Font name and size are loaded first, ahead of super.initialize, because the loop below
		// needs their values to seed each text view.
		initializeField(getFields().get("FONT_FAMILY_NAME"));
		initializeField(getFields().get("fontSize"));
		
		runForEachFieldRecursively(TextViewConfig.class, new FieldInstanceRunnable<TextViewConfig>() {
			@Override
			public void run(TextViewConfig textViewConfig) {
				textViewConfig.setFontName(FONT_FAMILY_NAME);
				textViewConfig.setFontSize(fontSize);
			}
		});
		
		// COLORS.textColor is read only after super.initialize, so the color applied is the value
		// left in COLORS by the base initialization.
		super.initialize(settingKey);
		
		runForEachFieldRecursively(TextViewConfig.class, new FieldInstanceRunnable<TextViewConfig>() {
			@Override
			public void run(TextViewConfig textViewConfig) {
				textViewConfig.setColor(COLORS.textColor);
			}
		});
		
		// init labels prefix
		labelsPrefix = CanvasEngineRenderer.getScaledBitmap(params, R.drawable.paragraph);
		
		runForEachFieldRecursively(IconTextViewConfig.class, new Config.FieldInstanceRunnable<IconTextViewConfig>() {
			@Override
			public void run(IconTextViewConfig iconTextViewConfig) {
				// The icon sits left of and slightly below the text origin; with SCALE 2 the
				// offset is (-120, 12) px. setIcon reads the view's current COLOR, so it runs
				// after the color loop above.
				iconTextViewConfig.setIcon(labelsPrefix, -60 * params.SCALE, 6 * params.SCALE);
			}
		});
		
		// Landscape stacks the three CPU widgets in a left column at x 0.1 and moves CPU_INFO to a
		// right column showing 22 lines. Portrait restores the constructor positions and 2 lines.
		// Both branches set every moved value, so a later initialize in the other orientation
		// fully replaces the earlier layout.
		if(params.isLandscape) {
			SYSTEM.CPU_LOAD.setPosition(0.1f, row2Y);
			SYSTEM.CPU_FREQUENCY.setPosition(0.1f, 0.392f);
			SYSTEM.SENSORS.setPosition(0.1f, 0.580f);
			
			SYSTEM.CPU_INFO.setPosition(0.79f, row2Y);
			SYSTEM.CPU_INFO.INFO.setMaxLines(22);
			SYSTEM.CPU_INFO.INFO.setPosition(0, 0.030f);
		} else {
			SYSTEM.CPU_LOAD.setPosition(col1X, row1Y);
			SYSTEM.CPU_FREQUENCY.setPosition(col15X, row1Y);
			SYSTEM.SENSORS.setPosition(col2X, row1Y);
			
			SYSTEM.CPU_INFO.setPosition(col1X, row4Y);
			SYSTEM.CPU_INFO.INFO.setMaxLines(2);
			SYSTEM.CPU_INFO.INFO.setPosition(0.148f, 0);
		}
		
		// These apply the current option and color values. updateTextColor also rebuilds each
		// icon's color filter through IconTextViewConfig.setColor.
		updateBlinkSeconds();
		updateTemperature();
		updateHourFormat();
		updateTextColor();
		setBackgroundColorTop(COLORS.BACKGROUND_COLOR_TOP);
		setBackgroundColorBottom(COLORS.BACKGROUND_COLOR_BOTTOM);
	}
	
	void updateBlinkSeconds() {
		TIME.SEC_SEP.setBlinkSeconds(OPTIONS.BLINK_SECONDS);
		TIME.SECONDS.setBlinkSeconds(OPTIONS.BLINK_SECONDS);
	}
	
	void updateTemperature() {
		// Any value other than "FAHRENHEIT" falls back to Celsius.
		TemperatureUnit temperatureUnit = OPTIONS.TEMPERATURE_UNIT.equals("FAHRENHEIT") ? TemperatureUnit.FAHRENHEIT : TemperatureUnit.CELSIUS;
		SYSTEM.BATTERY.setTemperatureUnit(temperatureUnit);
		SYSTEM.SENSORS.setTemperatureUnit(temperatureUnit);
	}
	
	void updateHourFormat() {
		// "_12_HOURS" gives "'h'"; every other value gives "'HH'". Only HOUR changes, and the
		// AM/PM view MM keeps its own format.
		String format = OPTIONS.HOUR_FORMAT.equals("_12_HOURS") ? "'h'" : "'HH'";
		TIME.HOUR.setTimeFormat(format);
	}
	
	void updateTextColor() {
		runForEachFieldRecursively(TextViewConfig.class, new FieldInstanceRunnable<TextViewConfig>() {
			@Override
			public void run(TextViewConfig textViewConfig) {
				textViewConfig.setColor(COLORS.textColor);
			}
		});
	}
	
	@Override
	public void setSetting(Context context, FieldInfo field, Object newValue) {
		
		// super runs first, so FONT_FAMILY_NAME already holds the new name when it is passed on to
		// each text view.
		super.setSetting(context, field, newValue);
		
		if(field.name.equals("FONT_FAMILY_NAME")) {
			runForEachFieldRecursively(TextViewConfig.class, new FieldInstanceRunnable<TextViewConfig>() {
				@Override
				public void run(TextViewConfig textViewConfig) {
					textViewConfig.setFontName(FONT_FAMILY_NAME);
				}
			});
		}
	}
	
	@Override
	public void draw(Canvas canvas, int width, int height) {
		
		// One Calendar per frame gives every widget the same instant. The drive widgets use it to
		// decide whether their refresh interval has passed.
		final Calendar calendar = Calendar.getInstance();
		TIME.HOUR.setCalendar(calendar);
		TIME.SEC_SEP.setCalendar(calendar);
		TIME.MINUTE.setCalendar(calendar);
		TIME.SECONDS.setCalendar(calendar);
		TIME.MM.setCalendar(calendar);
		TIME.DATE.setCalendar(calendar);
		
		SYSTEM.CPU_LOAD.setCalendar(calendar);
		SYSTEM.CPU_INFO.setCalendar(calendar);
		
		SYSTEM.CPU_FREQUENCY.setCalendar(calendar);
		
		SYSTEM.SENSORS.setCalendar(calendar);
		SYSTEM.STORAGE.setCalendar(calendar);
		
		// Refresh before copying, so SENSORS gets the angles just read. The compass keeps the
		// needle's (negated) angle; SENSORS shows the heading itself.
		SYSTEM.COMPASS.refreshSensors();
		// Worked example: a compass angle of 90 gives a heading of 270, and 0 gives 360 % 360 = 0,
		// so the heading stays within 0..359 for angles in that range.
		SYSTEM.SENSORS.setAzimuthDg((360 - SYSTEM.COMPASS.getAzimuthDg()) % 360);
		SYSTEM.SENSORS.setPitchDg(SYSTEM.COMPASS.getPitchDg());
		SYSTEM.SENSORS.setRollDg(SYSTEM.COMPASS.getRollDg());
		
		super.draw(canvas, width, height);
	}
	
	
	enum TemperatureUnit {CELSIUS, FAHRENHEIT}
	
	private class OptionsViewConfig extends ViewConfig {
		@UserConfigurable
		String TEMPERATURE_UNIT = "CELSIUS";
		String[] TEMPERATURE_UNIT_VALUES = new String[]{"CELSIUS", "FAHRENHEIT"};
		int TEMPERATURE_UNIT_ORDER = 1;
		
		@UserConfigurable
		String HOUR_FORMAT = "_12_HOURS";
		String[] HOUR_FORMAT_VALUES = new String[]{"_12_HOURS", "_24_HOURS"};
		int HOUR_FORMAT_ORDER = 2;
		
		@UserConfigurable
		boolean BLINK_SECONDS = false;
		int BLINK_SECONDS_ORDER = 3;
		
		OptionsViewConfig(@NonNull Params params) {
			super(params);
		}
		
		@Override
		public void setSetting(Context context, FieldInfo field, Object newValue) {
			// The base class stores newValue first, so the update methods read the new option
			// value.
			super.setSetting(context, field, newValue);
			if(field.name.equals("BLINK_SECONDS"))
				updateBlinkSeconds();
			if(field.name.equals("TEMPERATURE_UNIT"))
				updateTemperature();
			if(field.name.equals("HOUR_FORMAT"))
				updateHourFormat();
		}
	}
	
	/**
	 * Example: 25 °C gives 9 * 25 / 5 + 32 = 77 °F.
	 */
	static float getFahrenheitDegrees(float degCelsius) {
		// deg(F) = deg(C) × 9 ⁄ 5 + 32
		return 9 * degCelsius / 5 + 32;
	}
	
	public static String getTemperatureLabel(float tempDeg, TemperatureUnit temperatureUnit) {
		String tempLabel;
		// A value of -1 marks a missing reading: no conversion is done, the label becomes "n/a"
		// and the result is "-1 n/a". Otherwise 36.6 in FAHRENHEIT gives 97.88, which is rounded
		// to "98 °F".
		if(tempDeg != -1) {
			tempLabel = temperatureUnit == TemperatureUnit.FAHRENHEIT ? "°F" : "°C";
			if(temperatureUnit == TemperatureUnit.FAHRENHEIT) {
				tempDeg = getFahrenheitDegrees(tempDeg);
			}
		} else {
			tempLabel = "n/a";
		}
		return Math.round(tempDeg) + " " + tempLabel;
	}
	
	
	/**
	 * Colors are ARGB ints. Changing the text color re-colors every text view, and changing either
	 * background value goes straight to the gradient setters.
	 */
	class ColorsConfig extends Config {
		@UserConfigurable
		int textColor = 0xFFDDEEFF;
		int textColor_ORDER = 1;
		
		@UserConfigurable
		int BACKGROUND_COLOR_TOP = 0xFF001115;
		int BACKGROUND_COLOR_TOP_ORDER = 2;
		
		@UserConfigurable
		int BACKGROUND_COLOR_BOTTOM = 0xFF002229;
		int BACKGROUND_COLOR_BOTTOM_ORDER = 3;
		
		public ColorsConfig(@NonNull Params params) {
			super(params);
		}
		
		@Override
		public void setSetting(Context context, FieldInfo field, Object newValue) {
			super.setSetting(context, field, newValue);
			if(field.name.equals("textColor")) {
				updateTextColor();
			}
			if(field.name.equals("BACKGROUND_COLOR_TOP")) {
				// newValue must be an Integer here, or the cast throws.
				setBackgroundColorTop((Integer) newValue);
			}
			if(field.name.equals("BACKGROUND_COLOR_BOTTOM")) {
				setBackgroundColorBottom((Integer) newValue);
			}
		}
	}
	
}
