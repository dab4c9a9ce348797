/*
 * Robolectric test of DaylightAdjustActivity that drives its slider, its hold-to-repeat plus and
 * minus buttons and its settings button. It checks that each control writes the system brightness,
 * keeps the slider in step and updates the window. Held buttons are simulated by touch() events
 * with the main looper idled for fixed spans of virtual time between them.
 */
package se.caltavan.android.daylight_lite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DaylightAdjustActivityTest {

	/**
	 * Builds an event with zero down and event times at coordinate 0,0. Only the action differs
	 * between calls.
	 */
	private static void touch(View button, int action) {
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	@Test
	public void sliderAndHeldButtonsWriteBrightness() throws Exception {
		DaylightAdjustActivity activity = Robolectric.buildActivity(DaylightAdjustActivity.class).setup().get();
		((SeekBar) activity.findViewById(R.id.adjustbar)).setProgress(40);
		// Moving the slider writes its progress straight to the system setting.
		assertEquals(40, Settings.System.getInt(activity.getContentResolver(), "screen_brightness"));

		View plus = activity.findViewById(R.id.plus);
		touch(plus, MotionEvent.ACTION_DOWN);
		// Holding plus for 250 ms of looper time gives two steps, so 40 becomes 42.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		touch(plus, MotionEvent.ACTION_UP);
		// The extra 300 ms after release adds nothing, which shows the repeat stops on ACTION_UP.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(42, Settings.System.getInt(activity.getContentResolver(), "screen_brightness"));
		assertEquals(42, ((SeekBar) activity.findViewById(R.id.adjustbar)).getProgress());

		View minus = activity.findViewById(R.id.minus);
		touch(minus, MotionEvent.ACTION_DOWN);
		// A 150 ms hold on minus gives a single step, so 42 becomes 41.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		touch(minus, MotionEvent.ACTION_UP);
		assertEquals(41, Settings.System.getInt(activity.getContentResolver(), "screen_brightness"));
		// The window brightness follows the stored value as 41/255.
		assertEquals(41 / 255f, activity.getWindow().getAttributes().screenBrightness, 0.001f);

		touch(minus, MotionEvent.ACTION_DOWN);
		// A cancel right after the press leaves 41 unchanged, even after 300 ms more, so
		// ACTION_CANCEL also ends the repeat.
		touch(minus, MotionEvent.ACTION_CANCEL);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(41, Settings.System.getInt(activity.getContentResolver(), "screen_brightness"));

		// The settings button must start DaylightSettingsActivity.
		activity.findViewById(R.id.settings).performClick();
		assertEquals(DaylightSettingsActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
