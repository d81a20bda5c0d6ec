package com.talrerel.osmose.sensors;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.Surface;

import com.google.common.collect.Sets;
import com.talrerel.osmose.tracking2.SensorListener;
import com.talrerel.osmose.tracking2.SensorListener.SensorType;
import com.talrerel.osmose.tracking2.SensorTracker;

import org.ejml.simple.SimpleMatrix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * One gets values from accelerometer, gyroscope, gravity from the DeviceSensors polled with a certain frequency and can easily and safely stop it.
 */
public final class DeviceSensors implements SensorTracker {
	private Activity activity;
	private final List<SensorEventForwarder> listeners = new ArrayList<SensorEventForwarder>();

	/**
	 * Each type is held once, so a type passed twice still gets one forwarder.
	 */
	private final Set<SensorType> sensorTypes = Sets.newHashSet();

	public DeviceSensors(final Activity activity, final SensorListener sink, final SensorType... sensorTypes) {
		super();

		if (sensorTypes.length == 0) {
			throw new IllegalArgumentException("No need for a sensor provider if you don't want it to listen to sensors !");
		}
		this.activity = activity;

		final SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);

		boolean noAccelerometer = true, noGyroscope = true, noGravity = true;
		for (final Sensor sensor : sensorManager.getSensorList(Sensor.TYPE_ALL)) {
			Log.i("Sensors", sensor.getName() + "");
			switch (sensor.getType()) {
			case Sensor.TYPE_ACCELEROMETER:
				noAccelerometer = false;
				break;

			case Sensor.TYPE_GYROSCOPE:
				noGyroscope = false;
				break;

			case Sensor.TYPE_GRAVITY:
				noGravity = false;
				break;
			}
		}
		// The requested types are then filtered against the sensors the device reports.
		Collections.addAll(this.sensorTypes, sensorTypes);

		// Without a gravity sensor, gravity is simulated from the accelerometer
		if (noGravity) {
			// The accelerometer is added even when gravity was not requested. This check runs
			// before the accelerometer check, so the substitute is dropped too when no
			// accelerometer exists, and the set can end up empty.
			this.sensorTypes.remove(SensorType.GRAVITY);
			this.sensorTypes.add(SensorType.ACCELEROMETER);
		}
		if (noGyroscope) {
			this.sensorTypes.remove(SensorType.GYROSCOPE);
		}
		if (noAccelerometer) {
			this.sensorTypes.remove(SensorType.ACCELEROMETER);
		}
		Log.i("Sensor Gravity", noGravity ? "is simulated" : "is available");

		for (final SensorType sensorType : this.sensorTypes) {
			switch (sensorType) {
			case ACCELEROMETER:
				listeners.add(new SensorEventForwarder(sensorManager, Sensor.TYPE_ACCELEROMETER));
				break;
			case GRAVITY:
				listeners.add(new SensorEventForwarder(sensorManager, Sensor.TYPE_GRAVITY));
				break;
			case GYROSCOPE:
				listeners.add(new SensorEventForwarder(sensorManager, Sensor.TYPE_GYROSCOPE));
				break;
			default:
				// Reached only for a SensorType value not handled above.
				throw new IllegalArgumentException("Unsuported sensor type : " + sensorType);
			}
		}

		// All forwarders share the same sink.
		setSink(sink);
	}

	private void setSink(final SensorListener sink) {
		for (final SensorEventForwarder listener : listeners) {
			listener.sink = sink;
		}
	}

	@Override
	public final void start() {
		for (final SensorEventForwarder listener : listeners) {
			for (final Sensor sensor : listener.sensors) {
				listener.manager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME);
			}
		}
	}

	@Override
	public final void stop() {

		for (final SensorEventForwarder listener : listeners) {
			for (final Sensor sensor : listener.sensors) {
				listener.manager.unregisterListener(listener, sensor);
			}
		}
		// Clearing sink drops events still being delivered. Clearing activity makes later
		// computeRotation calls skip the axis mapping. Calling start again registers the
		// listeners, but with no sink.
		setSink(null);
		activity = null;
	}

	@Override
	public final Set<SensorType> getSensorTypes() {
		// Returns the live set held by this object, not a copy.
		return this.sensorTypes;
	}

	@Override
	public final SimpleMatrix computeRotation(final float x, final float y, final float z) {
		/**
		 * Depending of the orientation of the device, we get the accelerations applied to the phone in this new context.<br>
		 * <strong>NB</strong><br>
		 * At the beginning when the device is in portrait default orientation : gravity is (0, 9.81 , 0) , so acceleration is applied along Y axis. When you turn
		 * your phone, it stays steady because only the frame of reference changed.
		 **/
		final SimpleMatrix gravity = new SimpleMatrix(3, 1);

		if (activity != null) {
			// Maps device axes to the current screen rotation, and z passes through unchanged.
			// Example: ROTATION_90 with x = 0, y = 9.81 puts -9.81 at index 0 and 0 at index 1.
			switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_0:
				gravity.set(0, x);
				gravity.set(1, y);
				break;

			case Surface.ROTATION_180:
				gravity.set(0, -x);
				gravity.set(1, -y);
				break;

			case Surface.ROTATION_90:
				gravity.set(0, -y);
				gravity.set(1, x);
				break;

			case Surface.ROTATION_270:
				gravity.set(0, y);
				gravity.set(1, -x);
				break;
			}
			gravity.set(2, z);
		}

		return gravity;
	}

}
