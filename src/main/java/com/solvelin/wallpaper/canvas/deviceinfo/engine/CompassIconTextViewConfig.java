/*
 * Draws a compass block: a tinted compass icon and, when a magnetic field sensor exists, a magnet
 * needle rotated by the azimuth; without that sensor, INFO stays visible and reads NO SENSOR.
 * initialize registers one listener for accelerometer and magnetic field events, and the listener
 * only stores the latest value arrays. refreshSensors turns those arrays into azimuth, pitch and
 * roll in degrees, and draw uses whatever refreshSensors stored last, so the needle moves only as
 * often as refreshSensors is called. destroy recycles both bitmaps and unregisters the listener.
 */
package com.solvelin.wallpaper.canvas.deviceinfo.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.support.annotation.NonNull;

import com.solvelin.wallpaper.canvas.engine.CanvasEngineRenderer;
import com.solvelin.wallpaper.canvas.engine.CanvasParams;
import com.solvelin.wallpaper.canvas.engine.PositionSbConfig;
import com.solvelin.wallpaper.canvas.engine.TextViewConfig;
import com.oajoo.wallpaper.canvas.deviceinfo.R;

/** Icon & Compass
 *
 */
public class CompassIconTextViewConfig extends IconTextViewConfig {

	public String TEXT = "COMPASS";

	private Bitmap compass;
	private int compassX, compassY;
	private Paint compassPaint = new Paint();
	private Bitmap magnet;
	private int magnetX, magnetY;
	private Paint magnetPaint = new Paint();
	/**
	 * getRotationMatrix accepts 16-element arrays and fills them as 4x4 matrices.
	 */
	private float[] rotationMatrix = new float[16];
	private float[] inclinationMatrix = new float[16];
	private float[] orientation = new float[3];
	private float[] accelerometerValues;
	private float[] magneticFieldValues;
	private Matrix matrix = new Matrix();

	// Keeps the latest accelerometer and magnetic field readings
	private SensorEventListener sensorEventListener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				// The event's own values array is kept, not a copy; refreshSensors reads whichever
				// arrays were stored last.
				accelerometerValues = event.values;
			}
			if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
				magneticFieldValues = event.values;
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	/**
	 * refreshSensors normalises each angle, in degrees, into the range [0, 360).
	 */
	double azimuthDg, pitchDg, rollDg;

	boolean hasMagneticFieldSensor = false;

	// Config struct

	TextViewConfig INFO = new TextViewConfig(params) {

		String TEXT = "NO\n\nSENSOR";

		PositionSbConfig POSITION = new PositionSbConfig(params, .1f, .087f);

		Paint.Align HOR_ALIGN = Paint.Align.CENTER;
		VAlign VER_ALIGN = VAlign.CENTER;

	};

	// constructor

	public CompassIconTextViewConfig(CanvasParams params, float x, float y) {
		super(params, x, y);
	}

	@Override
	public void initialize(@NonNull String key) {
		super.initialize(key);

		SensorManager sensorManager = (SensorManager) params.context
				.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometerSensor = sensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor magneticFieldSensor = sensorManager
				.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

		// This flag decides whether the listeners are registered, whether the magnet bitmap is
		// loaded and whether INFO is hidden; the compass icon loads either way.
		hasMagneticFieldSensor = magneticFieldSensor != null;

		compass = CanvasEngineRenderer.getScaledBitmap(params, R.drawable.compass);
		compassX = (int) (0 * params.SCALE);
		compassY = (int) (120 * params.SCALE);

		if (hasMagneticFieldSensor) {
			sensorManager.registerListener(sensorEventListener,
					accelerometerSensor, SensorManager.SENSOR_DELAY_FASTEST);
			sensorManager.registerListener(sensorEventListener,
					magneticFieldSensor, SensorManager.SENSOR_DELAY_FASTEST);

			magnet = CanvasEngineRenderer.getScaledBitmap(params, R.drawable.magnet);
			magnetX = (int) (312 * params.SCALE);
			magnetY = (int) (432 * params.SCALE);
			magnetPaint.setFilterBitmap(true);

			INFO.VISIBLE = false;
		}
	}

	// CompassIconTextViewConfig start

	public void refreshSensors() {
		// Does nothing until both readings have arrived, and keeps the previous angles when
		// getRotationMatrix returns false, as it does in free fall.
		if (accelerometerValues != null && magneticFieldValues != null) {
			if (SensorManager.getRotationMatrix(rotationMatrix,
					inclinationMatrix, accelerometerValues, magneticFieldValues)) {
				SensorManager.getOrientation(rotationMatrix, orientation);
				// Each angle is negated, then shifted into [0, 360): an orientation[0] of 0.5 rad
				// gives -28.6, then 331.4; -0.5 rad gives 28.6.
				azimuthDg = -Math.toDegrees(orientation[0]);
				azimuthDg = (azimuthDg + 360) % 360;
				pitchDg = -Math.toDegrees(orientation[1]);
				pitchDg = (pitchDg + 360) % 360;
				rollDg = -Math.toDegrees(orientation[2]);
				rollDg = (rollDg + 360) % 360;
			}
		}
	}

	@Override
	public void draw(Canvas canvas, int x, int y) {
		canvas.drawBitmap(compass, compassX + x, compassY + y, compassPaint);
		if (hasMagneticFieldSensor) {
			// The post calls apply in order: move the magnet so its centre sits at the origin,
			// rotate it there by the azimuth, then move its centre to magnetX + x, magnetY + y.
			int w = magnet.getWidth(), h = magnet.getHeight();
			matrix.reset();
			matrix.postTranslate(-w * .5f, -h * .5f);
			matrix.postRotate((float) azimuthDg, 0, 0);
			matrix.postTranslate(magnetX + x, magnetY + y);
			canvas.drawBitmap(magnet, matrix, magnetPaint);
		}
		// The base block is drawn last, so its text is painted over the compass and the magnet.
		super.draw(canvas, x, y);
	}

	// CompassIconTextViewConfig end

	@Override
	public void setColor(int color) {
		super.setColor(color);
		// magnet
		compassPaint.setColorFilter(new PorterDuffColorFilter(COLOR, PorterDuff.Mode.SRC_IN));
		magnetPaint.setColorFilter(new PorterDuffColorFilter(COLOR,
				PorterDuff.Mode.SRC_IN));
	}

	public double getAzimuthDg() {
		return azimuthDg;
	}

	public double getPitchDg() {
		return pitchDg;
	}

	public double getRollDg() {
		return rollDg;
	}

	@Override
	public void destroy() {
		// The bitmaps are recycled and nulled here, so draw must not run after destroy.
		if (compass != null) {
			compass.recycle();
			compass = null;
		}
		if (magnet != null) {
			magnet.recycle();
			magnet = null;
		}
		if (params != null)
			((SensorManager) params.context.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(sensorEventListener);

		super.destroy();
	}
}
