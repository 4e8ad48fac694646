/*
 * Draws a battery block with a tinted battery icon, a tiled progress bar and label/value rows for
 * charge level, temperature and voltage. initialize registers a receiver for
 * ACTION_BATTERY_CHANGED, and each broadcast rewrites the value texts and the progress; that
 * action is sticky, so the current state arrives right after registering. The raw temperature is
 * kept in a field, so setTemperatureUnit can show it again in the new unit without waiting for a
 * broadcast. destroy unregisters the receiver that initialize registered.
 */
package com.solvelin.wallpaper.canvas.deviceinfo.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.BatteryManager;
import android.support.annotation.NonNull;

import com.solvelin.wallpaper.canvas.engine.CanvasEngineRenderer;
import com.solvelin.wallpaper.canvas.engine.CanvasParams;
import com.solvelin.wallpaper.canvas.engine.TextViewConfig;
import com.oajoo.wallpaper.canvas.deviceinfo.R;

/** Icon & Battery
 *
 */
public class BatteryIconTextViewConfig extends IconTextViewConfig {

	public String TEXT = "BATTERY";

	Paint.Align HOR_ALIGN = Paint.Align.LEFT;
	TextViewConfig.VAlign VER_ALIGN = TextViewConfig.VAlign.TOP;

	float _col1X = 0, _col2X = .16f;
	float _row2Y = .07f, _row3Y = .1f;

	// Default values
	Bitmap battery;
	int batteryX, batteryY;
	Paint batteryPaint = new Paint();

	@NonNull
	private BroadcastReceiver batteryBroadcastReceiver;

	TextViewConfig LEVEL_VALUE = new TextViewConfig(params, _col2X, 0, "0%") {
		Paint.Align HOR_ALIGN = Paint.Align.RIGHT;
	};

	TextViewConfig TEMP = new TextViewConfig(params, _col1X, _row2Y, "TEMP");

	TextViewConfig TEMP_VALUE = new TextViewConfig(params, _col2X, _row2Y,
			"0 °C") {
		Paint.Align HOR_ALIGN = Paint.Align.RIGHT;
	};

	TextViewConfig VOLT = new TextViewConfig(params, _col1X, _row3Y, "VOLT");

	TextViewConfig VOLT_VALUE = new TextViewConfig(params, _col2X, _row3Y,
			"0 MV") {
		Paint.Align HOR_ALIGN = Paint.Align.RIGHT;
	};

	ProgressViewConfig progressViewConfig = new ProgressViewConfig(params,
			.0342f, .034f);

	DeviceInfoCanvasViewConfig.TemperatureUnit temperatureUnit = DeviceInfoCanvasViewConfig.TemperatureUnit.CELSIUS;

	/**
	 * Last temperature in tenths of a degree Celsius, as the broadcast reports it; -1 means no
	 * reading yet, and updateTemperature passes -1 through unchanged.
	 */
	float centigradeDegrees = -1;

	public BatteryIconTextViewConfig(CanvasParams params, float x, float y) {
		super(params, x, y);
	}

	@Override
	public void initialize(@NonNull String key) {
		// When initialised is already set, this returns before a second receiver is registered or
		// the icon is loaded again.
		if (initialised) return;

		super.initialize(key);

		init(params.context);

		battery = CanvasEngineRenderer.getScaledBitmap(params,
				R.drawable.battery);

		// Icon offset comes from a fixed layout scaled by SCALE; with SCALE 0.5 the icon lands 54
		// right and 57 down from the origin passed to draw.
		batteryX = (int) (108 * params.SCALE);
		batteryY = (int) (114 * params.SCALE);

		progressViewConfig.setColor(COLOR);
		progressViewConfig.setTiledBar(R.drawable.battery_inactive, R.drawable.battery_active, (int) (36 * params.SCALE), 0);
	}

	@Override
	public void draw(Canvas canvas, int x, int y) {
		super.draw(canvas, x, y);
		canvas.drawBitmap(battery, x + batteryX, y + batteryY, batteryPaint);
	}

	private void init(Context context) {
		batteryBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A missing extra reads as -1 and is shown as such, e.g. "-1%". The progress below
				// uses integer division, so level 87 gives 87 / 10 = 8 before Math.round, which
				// leaves 8.
				if (BatteryIconTextViewConfig.this.params == null) return;
				// not all battery information are supported by all devices
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
				int centigradeDegrees = intent.getIntExtra(
						BatteryManager.EXTRA_TEMPERATURE, -1);
				int milliVolts = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE,
						-1);
				// display it
				LEVEL_VALUE.setText(level + "%");
				// Stored raw; updateTemperature divides by 10f, so 315 becomes 31.5 before unit
				// conversion.
				BatteryIconTextViewConfig.this.centigradeDegrees = centigradeDegrees;
				updateTemperature();
				VOLT_VALUE.setText(milliVolts + " MV");
				// update progress bar (interval between values)
				progressViewConfig.setProgress(Math.round(level / 10));
			}
		};

		// register BroadcastReceiver
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		context.registerReceiver(batteryBroadcastReceiver, intentFilter);
	}

	void updateTemperature() {
		TEMP_VALUE.setText(DeviceInfoCanvasViewConfig.getTemperatureLabel(
				centigradeDegrees != -1 ? centigradeDegrees / 10f : -1,
				temperatureUnit));
	}

	@Override
	public void destroy() {
		// The receiver must have been registered by initialize, or Android throws
		// IllegalArgumentException for an unknown receiver.
		if (params != null)
			params.context.unregisterReceiver(batteryBroadcastReceiver);
		super.destroy();
	}

	@Override
	public void setColor(int color) {
		super.setColor(color);
		// battery
		paint.setColorFilter(new PorterDuffColorFilter(COLOR,
				PorterDuff.Mode.SRC_IN));
		// SRC_IN filters replace each pixel's color with COLOR but keep its alpha, which tints
		// both the base icon paint and the battery icon.
		batteryPaint.setColor(COLOR);
		batteryPaint.setColorFilter(new PorterDuffColorFilter(COLOR,
				PorterDuff.Mode.SRC_IN));
		// progress
		progressViewConfig.setColor(COLOR);
	}

	public void setTemperatureUnit(DeviceInfoCanvasViewConfig.TemperatureUnit temperatureUnit) {
		this.temperatureUnit = temperatureUnit;
		updateTemperature();
	}

}
