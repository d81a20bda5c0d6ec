/*
 * Forwards Android sensor events to a SensorListener. Each instance holds the default sensor for
 * one Android sensor type, and DeviceSensors registers it with its manager on start.
 * Accelerometer, gravity and gyroscope events are mapped to SensorType and their first three
 * values passed on.
 */
package com.talrerel.osmose.sensors;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.talrerel.osmose.tracking2.SensorListener;
import com.talrerel.osmose.tracking2.SensorListener.SensorType;

import java.util.ArrayList;
import java.util.List;

final class SensorEventForwarder implements SensorEventListener {
	final SensorManager manager;
	final List<Sensor> sensors = new ArrayList<Sensor>();

	/**
	 * Set by DeviceSensors and cleared to null on stop, so events arriving afterwards are dropped
	 * by the check below.
	 */
	SensorListener sink;

	SensorEventForwarder(final SensorManager manager, final int sensorType) {
		super();
		this.manager = manager;
		this.sensors.add(manager.getDefaultSensor(sensorType));
	}

	@Override
	public final void onAccuracyChanged(final Sensor sensor, final int accuracy) {
	}

	@Override
	public final void onSensorChanged(final SensorEvent event) {
		System.nanoTime();
		if (sink != null) {
			SensorType sensorType = null;
			switch (event.sensor.getType()) {
			case Sensor.TYPE_ACCELEROMETER:
				sensorType = SensorType.ACCELEROMETER;
				break;

			case Sensor.TYPE_GRAVITY:
				sensorType = SensorType.GRAVITY;
				break;

			case Sensor.TYPE_GYROSCOPE:
				sensorType = SensorType.GYROSCOPE;
				break;
			}

			// Events from any other sensor type leave this null and are ignored.
			if (sensorType != null) {
				sink.onSensorChanged(sensorType, event.values[0], event.values[1], event.values[2]);
			}
		}
	}
}
