/*
 * Robolectric tests of DaylightIntentReceiver's broadcast handling. They cover the boot and
 * explicit start intents that schedule the repeating alarm, the alarm that refreshes location and
 * writes system brightness, and the trial-expiry path that cancels the alarm and posts a
 * notification. Expected brightness comes from a separate DaylightAdjuster built for the same
 * location. Broadcasts are delivered by idling the main looper after sending.
 */
package se.caltavan.android.daylight_lite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class DaylightIntentReceiverTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences(DaylightIntentReceiver.PREFS_NAME, 0);
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	@Before
	public void setUp() {
		// 300 lies outside the 0–255 range seen elsewhere, so reading 300 later shows that the
		// receiver has written nothing yet.
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 300);
		// Starts in automatic mode (1), so the boot test can see the receiver switch to manual.
		Settings.System.putInt(app.getContentResolver(), "screen_brightness_mode", 1);
	}

	private void send(String action) {
		app.sendBroadcast(new Intent(action));
		// The broadcast reaches the receiver only when the main looper is drained.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int brightness() throws Exception {
		return Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
	}

	private int daylightBrightnessAt(float latitude, float longitude) {
		DaylightAdjuster adjuster = new DaylightAdjuster(app);
		adjuster.setLocation(latitude, longitude);
		// Builds a fresh adjuster to get the brightness expected right now at the given location.
		return adjuster.getBrightness(System.currentTimeMillis());
	}

	@Test
	public void bootStartsAlarmAndSetsBrightness() throws Exception {
		// A fresh lastLocationCheck means boot can use the stored location without asking for a
		// fix.
		prefs.edit().putFloat("latitude", 59f).putFloat("longitude", 18f)
				.putLong("lastLocationCheck", System.currentTimeMillis()).commit();

		send(Intent.ACTION_BOOT_COMPLETED);

		List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(1, scheduled.size());
		assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, scheduled.get(0).interval);
		// A delta of 1 allows for the time that passes between the receiver's computation and this
		// one.
		assertEquals(daylightBrightnessAt(59f, 18f), brightness(), 1);
		// The receiver must turn automatic brightness off (mode 0) so its manual value takes
		// effect.
		assertEquals(0, Settings.System.getInt(app.getContentResolver(), "screen_brightness_mode"));
	}

	@Test
	public void alarmWithStaleLocationFetchesGpsFixWhenNetworkIsOff() throws Exception {
		prefs.edit().putFloat("latitude", 59f).putFloat("longitude", 18f)
				.putLong("lastLocationCheck", System.currentTimeMillis() - 2 * AlarmManager.INTERVAL_HOUR).commit();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		send("se.caltavan.android.daylight_lite.ALARM");
		// Until the fix arrives nothing is written, so the value is still the 300 from setUp.
		assertEquals(300, brightness());

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(-33);
		fix.setLongitude(151);
		shadowOf(lm).simulateLocation(fix);
		// Delivering the GPS fix stores the new position and sets brightness for it.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(-33f, prefs.getFloat("latitude", 0), 0);
		assertEquals(daylightBrightnessAt(-33f, 151f), brightness(), 1);
	}

	@Test
	public void expiredTrialCancelsAlarmAndNotifies() {
		// START_ALARM_INTENT schedules the single repeating alarm that the expiry path must later
		// remove.
		send(DaylightIntentReceiver.START_ALARM_INTENT);
		assertEquals(1, alarms.getScheduledAlarms().size());
		prefs.edit().putLong("installedTime", System.currentTimeMillis() - 8 * AlarmManager.INTERVAL_DAY).commit();

		send("se.caltavan.android.daylight_lite.ALARM");

		// On an expired trial the alarm cancels itself instead of adjusting brightness.
		assertEquals(0, alarms.getScheduledAlarms().size());
		// The receiver posts notification id 1, and tapping it opens DaylightSettingsActivity.
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals("Trial Expired", notification.tickerText);
		assertEquals(DaylightSettingsActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
