/*
 * Robolectric tests of DaylightSettingsActivity. They check that it is a launcher entry, how it
 * gets a location (stored, last known, or awaited from a live fix), that it shows a
 * location-settings button when no provider is on, and that it stops location updates when
 * destroyed. They also cover the controls that store day and night brightness and the location
 * check interval, the store screen shown once the trial has expired, and the GraphView drawing.
 * Preferences, the location manager and the main looper are shared through the fields and helpers,
 * and most tests call storeLocation() before start() so the controls appear at once.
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
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.SeekBar;
import android.widget.Spinner;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DaylightSettingsActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences(DaylightIntentReceiver.PREFS_NAME, 0);
	private final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

	/**
	 * Launches with the MAIN/LAUNCHER intent through the full create-start-resume cycle, then
	 * drains the looper so posted work has run before assertions.
	 */
	private DaylightSettingsActivity start() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		DaylightSettingsActivity activity = Robolectric.buildActivity(DaylightSettingsActivity.class, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private void storeLocation() {
		// Any stored position lets the activity skip waiting for a fix. 0,0 is just a place on the
		// equator.
		prefs.edit().putFloat("latitude", 0f).putFloat("longitude", 0f).commit();
	}

	private static Location fix(String provider, double latitude) {
		// Every fix uses longitude 18 and carries the current time. Tests tell fixes apart by
		// latitude.
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(18);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	@Test
	public void storedLocationShowsStoredControlsAndStartsAlarm() {
		storeLocation();
		prefs.edit().putInt("day_brightness", 200).putInt("night_brightness", 30)
				.putLong("locationCheckInterval", AlarmManager.INTERVAL_DAY).commit();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A notification with id 1 is posted first, and the activity must clear it on start.
		nm.notify(1, new Notification());

		DaylightSettingsActivity activity = start();

		List<String> launchers = new ArrayList<String>();
		// Asks the package manager for launcher activities in this package, which checks the
		// manifest entry as well.
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), 0)) {
			launchers.add(info.activityInfo.name);
		}
		assertTrue(launchers.toString(), launchers.contains(DaylightSettingsActivity.class.getName()));
		assertEquals(0, shadowOf(nm).size());
		// Opening the activity with a known location schedules the repeating alarm.
		assertEquals(1, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
		assertEquals(200, ((SeekBar) activity.findViewById(R.id.maxbar)).getProgress());
		assertEquals(30, ((SeekBar) activity.findViewById(R.id.minbar)).getProgress());
		// Position 2 is the 24-hour choice, which matches the stored INTERVAL_DAY.
		assertEquals(2, ((Spinner) activity.findViewById(R.id.locationspinner)).getSelectedItemPosition());
		assertEquals("24 hours", ((Spinner) activity.findViewById(R.id.locationspinner)).getSelectedItem());
	}

	@Test
	public void lastKnownGpsFixIsStored() {
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// With a last known GPS fix the activity stores it at once and builds the controls without
		// waiting.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 48));

		DaylightSettingsActivity activity = start();

		assertEquals(48f, prefs.getFloat("latitude", 0), 0);
		assertEquals(18f, prefs.getFloat("longitude", 0), 0);
		assertNotNull(activity.findViewById(R.id.maxbar));
	}

	@Test
	public void waitsForLaterFixWithoutLastKnown() {
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

		DaylightSettingsActivity activity = start();
		// With no usable fix yet, neither the controls nor the settings button exist, which marks
		// the waiting screen.
		assertNull(activity.findViewById(R.id.maxbar));
		assertNull(activity.findViewById(R.id.locationSettingsButton));

		// A later network fix is stored and the activity switches to the controls.
		shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 52));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(52f, prefs.getFloat("latitude", 0), 0);
		assertNotNull(activity.findViewById(R.id.maxbar));
	}

	@Test
	public void leavingWhileWaitingStopsLocationUpdates() {
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// Built without the launch intent and taken through to destroy while still waiting for a
		// fix.
		Robolectric.buildActivity(DaylightSettingsActivity.class).setup().pause().stop().destroy();

		for (LocationListener listener : shadowOf(lm).getLocationUpdateListeners()) {
			// No listener declared inside DaylightSettingsActivity may stay registered once the
			// activity is destroyed.
			assertNotEquals(DaylightSettingsActivity.class, listener.getClass().getEnclosingClass());
		}
	}

	@Test
	public void noProviderShowsEnableLocationButton() {
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

		DaylightSettingsActivity activity = start();
		// With both providers off, the button must open the system location source settings.
		activity.findViewById(R.id.locationSettingsButton).performClick();

		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void barsStoreBrightnessAndApplyCurve() throws Exception {
		storeLocation();
		DaylightSettingsActivity activity = start();
		GraphView graph = (GraphView) activity.findViewById(R.id.graph);
		// Clears the flag first, so the later check sees only invalidations caused by the bar
		// changes.
		shadowOf(graph).clearWasInvalidated();

		((SeekBar) activity.findViewById(R.id.maxbar)).setProgress(100);
		((SeekBar) activity.findViewById(R.id.minbar)).setProgress(100);

		assertEquals(100, prefs.getInt("day_brightness", 0));
		assertEquals(100, prefs.getInt("night_brightness", 0));
		assertTrue(shadowOf(graph).wasInvalidated());
		// With day and night both at 100 the curve is flat, so the system value is 100 whatever
		// the time of day.
		assertEquals(100, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
		// The window gets 100/255.
		assertEquals(100 / 255f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
	}

	@Test
	public void spinnerStoresInterval() {
		storeLocation();
		DaylightSettingsActivity activity = start();

		((Spinner) activity.findViewById(R.id.locationspinner)).setSelection(1);
		// Idling lets the selection listener run before the preference is read.
		shadowOf(Looper.getMainLooper()).idle();

		// Position 1 corresponds to INTERVAL_HOUR.
		assertEquals(AlarmManager.INTERVAL_HOUR, prefs.getLong("locationCheckInterval", 0));
	}

	@Test
	public void expiredTrialKeepsStoreScreenAfterResume() {
		prefs.edit().putLong("installedTime", System.currentTimeMillis() - 8 * AlarmManager.INTERVAL_DAY).commit();

		DaylightSettingsActivity activity = start();
		// An expired trial shows the text label screen instead of the controls.
		assertNotNull(activity.findViewById(R.id.textlabel));
		activity.findViewById(R.id.marketlink).performClick();

		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The market link opens a VIEW intent with the market scheme.
		assertEquals("market", store.getData().getScheme());
	}

	@Test
	public void graphDrawsAxesBackgroundCurveAndNow() {
		storeLocation();
		GraphView graph = (GraphView) start().findViewById(R.id.graph);
		// Layout gives the view a 480x300 size for its drawing to scale against.
		graph.layout(0, 0, 480, 300);
		final List<String> drawn = new ArrayList<String>();
		// The canvas records each drawing call instead of checking pixels. A rect is tagged true
		// when its paint has a shader, and a drawLines call is tagged with its array length.
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 300, Bitmap.Config.ARGB_8888)) {
			@Override public void drawText(String text, float x, float y, Paint paint) { drawn.add(text); }
			@Override public void drawTextOnPath(String text, Path path, float h, float v, Paint paint) { drawn.add(text); }
			@Override public void drawLine(float x1, float y1, float x2, float y2, Paint paint) { drawn.add("line"); }
			@Override public void drawLines(float[] points, Paint paint) { drawn.add("lines " + points.length); }
			@Override public void drawRect(float l, float t, float r, float b, Paint paint) { drawn.add("rect " + (paint.getShader() != null)); }
			@Override public void drawCircle(float x, float y, float radius, Paint paint) { drawn.add("circle"); }
		};

		graph.draw(canvas);

		// The expected calls are a shaded background rect, 800 floats of curve (200 segments at 4
		// floats each), a circle, an axis line, the time and brightness labels, and the axis
		// titles.
		assertTrue(drawn.toString(), drawn.containsAll(java.util.Arrays.asList(
				"rect true", "lines 800", "circle", "line", "00:00", "12:00", "24:00", "Time of Day", "0", "255", "Brightness")));
	}
}
