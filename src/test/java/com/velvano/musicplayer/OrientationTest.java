/*
 * Registers a fake accelerometer, boots the app, then sends one upside-down and one upright
 * gravity reading. After each reading it checks the orientation the activity requests: reverse
 * portrait first, then portrait.
 */
package com.velvano.musicplayer;

import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class OrientationTest {

	@Test
	public void upsideDownAsksForReversePortraitAndUprightForPortrait() throws Exception {
		// The phone has an accelerometer, which the orientation listener reads.
		ShadowSensorManager sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
		// Added before boot, so the sensor is already present while the app starts.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);
		AppStart.boot("");
		// asked[0] holds the request after the upside-down reading, asked[1] the request after the
		// upright one.
		int[] asked = new int[2];
		// Gravity along the phone's y axis: negative when it is upside down.
		for (int i = 0; i < 2; i++) {
			float y = i == 0 ? -9.81f : 9.81f;
			// The event is delivered on the main thread, and the request is read as soon as onMain
			// returns, so the listener has to set the orientation during the call itself.
			AppStart.onMain(() -> { sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{0, y, 0}).build()); return null; });
			asked[i] = AppStart.activity.getRequestedOrientation();
		}
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, asked[0]);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, asked[1]);
	}
}
