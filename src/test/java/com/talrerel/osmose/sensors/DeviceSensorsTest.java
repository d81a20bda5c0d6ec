/*
 * Runs DeviceSensors under Robolectric against a shadow sensor manager that holds only an
 * accelerometer and a gyroscope. DeviceSensors takes an activity, a listener called with a sensor
 * type and three values, and the requested types. The tests check which types it ends up using,
 * and that start registers so events reach the listener in order. They also check that stop
 * unregisters, that computeRotation returns the values unchanged for the test activity's display,
 * and that asking for no types is an error.
 */
package com.talrerel.osmose.sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.talrerel.osmose.tracking2.SensorListener.SensorType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.ejml.simple.SimpleMatrix;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceSensorsTest {

    private Activity activity;
    private ShadowSensorManager sensors;
    private Sensor accelerometer;
    private Sensor gyroscope;

    @Before
    public void setUp() {
        // setup() drives the activity through its lifecycle so its system services are available.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        // Only these two sensors exist. The missing gravity sensor is what makes the first test's
        // fallback happen.
        sensors.addSensor(accelerometer);
        sensors.addSensor(gyroscope);
    }

    @Test
    public void readingsAreForwardedWithAccelerometerStandingInForGravity() {
        final List<String> received = new ArrayList<>();
        final DeviceSensors deviceSensors = new DeviceSensors(activity,
                (type, x, y, z) -> received.add(type + " " + x + " " + y + " " + z),
                SensorType.GRAVITY, SensorType.GYROSCOPE);
        // There is no gravity sensor: the accelerometer replaces it.
        assertEquals(EnumSet.of(SensorType.ACCELEROMETER, SensorType.GYROSCOPE), deviceSensors.getSensorTypes());

        deviceSensors.start();
        // Each event goes to the listeners registered for that sensor. Values reach the listener
        // unchanged, and a float such as 9.81f prints as "9.81" in the string concatenation.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0f, 9.81f, 0.5f}).build(), accelerometer);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyroscope, new float[] {0.1f, 0.2f, 0.3f}).build(), gyroscope);
        assertEquals(List.of("ACCELEROMETER 0.0 9.81 0.5", "GYROSCOPE 0.1 0.2 0.3"), received);

        deviceSensors.stop();
        // After stop, no listener is left registered with the manager.
        assertFalse(sensors.getListeners().size() > 0);
    }

    @Test
    public void rotationFollowsThePortraitDisplay() {
        final DeviceSensors deviceSensors = new DeviceSensors(activity, (type, x, y, z) -> { }, SensorType.GRAVITY);
        // For the test activity's display, the input x, y and z come back as the three entries of
        // the vector, unchanged.
        final SimpleMatrix gravity = deviceSensors.computeRotation(1f, 9.81f, 2f);
        assertEquals(1.0, gravity.get(0), 1e-6);
        assertEquals(9.81, gravity.get(1), 1e-6);
        assertEquals(2.0, gravity.get(2), 1e-6);
    }

    @Test(expected = IllegalArgumentException.class)
    public void noSensorTypeIsRefused() {
        // The varargs list of sensor types is empty here.
        new DeviceSensors(activity, (type, x, y, z) -> { });
    }
}
