/*
 * Shows device orientation and ambient sensor readings as text that scrolls in through the INFO
 * view. initialize sizes INFO and registers four sensor listeners, each writing the latest value
 * into a field; orientation angles arrive through their setters. setCalendar forwards the time to
 * INFO. At most once per 10-second window, and only while INFO has nothing queued, it builds a
 * fresh report on a new thread. destroy unregisters the listeners.
 */
package com.solvelin.wallpaper.canvas.deviceinfo.engine;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.support.annotation.NonNull;

import com.solvelin.wallpaper.canvas.engine.CanvasParams;

import java.util.ArrayList;
import java.util.Calendar;

public class SensorsIconTextViewConfig extends IconTextViewConfig {

    public String TEXT = "SENSORS";
    ScrollingTextViewConfig INFO = new ScrollingTextViewConfig(params, 0, 0.03f);
    long lastTimeId = 0;
    int delay = 10*1000;

    double azimuthDg;
    double pitchDg;
    double rollDg;
    /**
     * -1 stands for no reading yet; updateInfo prints n/a for any value of -1 or below.
     */
    float ambientCelsiusDegrees = -1;
    float light = -1;
    float pressure = -1;
    float relativeHumidity = -1;
    DeviceInfoCanvasViewConfig.TemperatureUnit temperatureUnit = DeviceInfoCanvasViewConfig.TemperatureUnit.CELSIUS;
    /** Every listener made, unregistered by destroy. */
    ArrayList<SensorEventListener> sensorListeners = new ArrayList<>();

    public SensorsIconTextViewConfig(CanvasParams params, float x, float y) {
        super(params, x, y);
    }

    @Override
    public void initialize(@NonNull String name) {
        super.initialize(name);
        // Landscape gets more lines because INFO splits each "KEY: value" line into two there.
        if(params.isLandscape)
            INFO.setMaxLines(8);
        else
            INFO.setMaxLines(3);
        INFO.setFontSize(FONT_SIZE);
        SensorManager sensorManager = (SensorManager) params.context.getSystemService(Context.SENSOR_SERVICE);
        // Each listener adds itself to sensorListeners in its constructor, before registration, so
        // destroy can unregister all four.
        sensorManager.registerListener(new ChangingSensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                ambientCelsiusDegrees = event.values[0];
            }
        }, sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE), SensorManager.SENSOR_DELAY_FASTEST);
        sensorManager.registerListener(new ChangingSensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                light = event.values[0];
            }
        }, sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT), SensorManager.SENSOR_DELAY_FASTEST);
        sensorManager.registerListener(new ChangingSensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                pressure = event.values[0];
            }
        }, sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE), SensorManager.SENSOR_DELAY_FASTEST);
        sensorManager.registerListener(new ChangingSensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                relativeHumidity = event.values[0];
            }
        }, sensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY), SensorManager.SENSOR_DELAY_FASTEST);
    }

    public void setAzimuthDg(double v) {
        azimuthDg = v;
    }

    public void setPitchDg(double v) {
        pitchDg = v;
    }

    public void setRollDg(double v) {
        rollDg = v;
    }

    public void setCalendar(Calendar time) {
        INFO.setCalendar(time);

        // This is a window index: with delay 10,000, times 25,000 and 29,999 ms both give 2, so
        // only the first call in a window can start an update.
        final long time_id = time.getTimeInMillis() / delay;
        // While INFO still scrolls, lastTimeId is left unchanged, so the first call after the
        // queue empties runs the update.
        if(time_id > lastTimeId && !INFO.isScrolling()) {
            lastTimeId = time_id ;

            // The update runs off the caller's thread; INFO.showText is synchronized against
            // INFO.draw, which consumes the queue.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    updateInfo();
                }
            });
            t.start();
        }
    }

    void updateInfo() {
        // Builds seven lines for INFO to queue; until INFO has a calendar, showText discards them.
        String text = "";
        text += "AZIMUTH: " + Math.round(azimuthDg) + "°";
        text += "\nPITCH: " + Math.round(pitchDg) + "°";
        text += "\nROLL: " + Math.round(rollDg) + "°";
        text += "\nHUMIDITY: " + (relativeHumidity > -1 ? Math.round(relativeHumidity) + "%" : "n/a");
        text += "\nPRESSURE: " + (pressure > -1 ? Math.round(pressure) + "mB" : "n/a");
        text += "\nTEMP: " + (ambientCelsiusDegrees > -1 ? DeviceInfoCanvasViewConfig.getTemperatureLabel(ambientCelsiusDegrees, temperatureUnit) : "n/a");
        text += "\nLIGHT: " + (light > -1 ? Math.round(light) + "lx" : "n/a");

        INFO.showText(text);
    }

    public void setTemperatureUnit(DeviceInfoCanvasViewConfig.TemperatureUnit temperatureUnit) {
        this.temperatureUnit = temperatureUnit;
        // Rebuilds the report at once on the caller's thread, so the new unit shows without
        // waiting for the next window.
        updateInfo();
    }

    @Override
    public void destroy() {
        if (params != null) {
            SensorManager sensorManager = (SensorManager) params.context.getSystemService(Context.SENSOR_SERVICE);
            // Unregisters every listener recorded by ChangingSensorEventListener.
            for (SensorEventListener l : sensorListeners)
                sensorManager.unregisterListener(l);
        }
        super.destroy();
    }

    /**
     * Leaves only onSensorChanged for the anonymous listeners, and keeps each for destroy.
     */
    abstract class ChangingSensorEventListener implements SensorEventListener {
        ChangingSensorEventListener() {
            sensorListeners.add(this);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // can be safely ignored
        }
    }
}
