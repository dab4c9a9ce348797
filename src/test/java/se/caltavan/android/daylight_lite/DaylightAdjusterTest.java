/*
 * Tests DaylightAdjuster's daylight-level calculation and brightness curve, and the trial-expiry
 * check in DaylightIntentReceiver. The brightness limits and the install time are read from the
 * same shared preferences file as the receiver.
 */
package se.caltavan.android.daylight_lite;

import static org.junit.Assert.*;

import android.app.AlarmManager;
import android.app.Application;
import android.content.SharedPreferences;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DaylightAdjusterTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences(DaylightIntentReceiver.PREFS_NAME, 0);

	@Test
	public void sunRisesAtSixAndSetsAtEighteenLocalSolarTimeOnTheEquator() {
		long hour = AlarmManager.INTERVAL_HOUR;
		// Rounds the current time down to a whole multiple of a day, which gives UTC midnight of
		// today.
		long utcMidnight = System.currentTimeMillis() / AlarmManager.INTERVAL_DAY * AlarmManager.INTERVAL_DAY;
		DaylightAdjuster adjuster = new DaylightAdjuster(app);
		// Latitude comes first, then longitude. On the equator the day is 12 hours long, so the
		// sun rises and sets at 6 and 18 local solar time.
		adjuster.setLocation(0, 90);
		// At 90° east solar noon is 06:00 UTC, sunrise 00:00 and sunset 12:00.
		assertEquals(0.5, adjuster.getLevelOfDaylight(utcMidnight + 6 * hour), 0.03);
		assertEquals(0.0, adjuster.getLevelOfDaylight(utcMidnight), 0.03);
		// 15:00 UTC is 21:00 local solar time, three hours after sunset, and must give -0.75.
		assertEquals(-0.75, adjuster.getLevelOfDaylight(utcMidnight + 15 * hour), 0.03);

		adjuster = new DaylightAdjuster(app);
		adjuster.setLocation(0, 0);
		assertEquals(0.5, adjuster.getLevelOfDaylight(utcMidnight + 12 * hour), 0.03);
		// At longitude 0, 03:00 UTC is three hours before sunrise and must give -0.25, so the
		// night value climbs toward 0 at sunrise.
		assertEquals(-0.25, adjuster.getLevelOfDaylight(utcMidnight + 3 * hour), 0.03);
	}

	@Test
	public void brightnessFollowsCurveBetweenStoredNightAndDayValues() {
		DaylightAdjuster adjuster = new DaylightAdjuster(app);
		// With no stored limits, full day gives 255 and full night gives 0.
		assertEquals(255, adjuster.getBrightness(0.5));
		assertEquals(0, adjuster.getBrightness(-0.5));

		prefs.edit().putInt("day_brightness", 200).putInt("night_brightness", 20).commit();
		assertEquals(200, adjuster.getBrightness(0.5));
		assertEquals(20, adjuster.getBrightness(-0.5));
		// Just after sunrise (0.05) and just after sunset (-0.95) the curve is halfway: (200 + 20)
		// / 2 = 110.
		assertEquals(110, adjuster.getBrightness(0.05));
		assertEquals(110, adjuster.getBrightness(-0.95));
		// The curve rises through sunrise and falls through the start of the night.
		assertTrue(adjuster.getBrightness(0.02) < adjuster.getBrightness(0.08));
		assertTrue(adjuster.getBrightness(-0.98) > adjuster.getBrightness(-0.92));
	}

	@Test
	public void trialLastsSevenDaysFromFirstUse() {
		// The first call records the first-use time, which the next assertion checks.
		assertFalse(DaylightIntentReceiver.isExpired(app));
		assertTrue(prefs.getLong("installedTime", 0) > 0);

		prefs.edit().putLong("installedTime", System.currentTimeMillis() - 6 * AlarmManager.INTERVAL_DAY).commit();
		assertFalse(DaylightIntentReceiver.isExpired(app));
		// Eight days back passes the seven-day limit, while six days did not.
		prefs.edit().putLong("installedTime", System.currentTimeMillis() - 8 * AlarmManager.INTERVAL_DAY).commit();
		assertTrue(DaylightIntentReceiver.isExpired(app));
	}
}
