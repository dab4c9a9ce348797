/*
 * Robolectric tests that seed the system "screen_brightness" setting, launch DaylightActivity with
 * an action intent, and check the stored value and the window brightness it leaves behind. Each
 * launch goes through run(), and stored() reads the setting back.
 */
package se.caltavan.android.daylight_lite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DaylightActivityTest {

	/**
	 * Only create() is driven, so every action must do its work and call finish there. The sleep
	 * and looper drain let posted work run before the finishing check.
	 */
	private Activity run(String action, int brightness) throws Exception {
		Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "screen_brightness", brightness);
		Activity activity = Robolectric.buildActivity(DaylightActivity.class,
				new Intent("se.caltavan.android.daylight_lite." + action)).create().get();
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		return activity;
	}

	private static int stored() throws Exception {
		return Settings.System.getInt(RuntimeEnvironment.getApplication().getContentResolver(), "screen_brightness");
	}

	@Test
	public void raiseAndLowerStepByTenWithinRange() throws Exception {
		run("RaiseBrightness", 100);
		// Raising from 100 stores 110.
		assertEquals(110, stored());
		Activity raised = run("RaiseBrightness", 250);
		// Raising from 250 stops at 255 instead of 260, and the window then gets the full 255/255
		// = 1.0.
		assertEquals(255, stored());
		assertEquals(1f, raised.getWindow().getAttributes().screenBrightness, 0.001f);
		run("LowerBrightness", 5);
		// Lowering from 5 stops at 0 instead of -5.
		assertEquals(0, stored());
	}

	@Test
	public void updateAppliesStoredBrightnessToWindow() throws Exception {
		Activity activity = run("UpdateBrightness", 51);
		// The stored 51 is applied to the window as 51/255 = 0.2.
		assertEquals(0.2f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
		assertEquals(51, stored());
	}
}
