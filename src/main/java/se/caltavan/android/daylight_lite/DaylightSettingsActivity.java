/*
 * Shows the brightness settings screen once a stored latitude and longitude exist, first obtaining
 * them from a last known fix or from live location updates when none are stored. onCreate picks
 * one of three screens: an expired screen, the settings screen when a location is stored, or a
 * waiting screen while a LocationListener awaits a fix. storeLocation writes each fix to the
 * shared preferences and hands it to the DaylightAdjuster. showSettingsView then binds two seek
 * bars and an interval spinner, and their changes are written straight back to those preferences.
 * Moving a bar also applies the adjuster's current brightness to the system setting and to this
 * window.
 */
package se.caltavan.android.daylight_lite;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.util.Arrays;

public class DaylightSettingsActivity extends Activity implements
		SeekBar.OnSeekBarChangeListener, AdapterView.OnItemSelectedListener {
	private static final String TAG = "DaylightSettingsActivity";
	/**
	 * Spinner position i selects entry i, so this order must match the resource array, and
	 * binarySearch needs it ascending: 15 min, 1 h, 24 h, never.
	 */
	private static long[] locationCheckIntervals = {
			AlarmManager.INTERVAL_FIFTEEN_MINUTES,
			AlarmManager.INTERVAL_HOUR,
			AlarmManager.INTERVAL_DAY,
			Long.MAX_VALUE
		};
	/**
	 * Static and shared across instances; assigned in onCreate's non-expired branch before
	 * storeLocation or showSettingsView reads it.
	 */
	private static SharedPreferences settings;
	/**
	 * Created in showSettingsView and reused by the seek bar and spinner callbacks, which are only
	 * registered there, so the editor always exists when they run.
	 */
	private static SharedPreferences.Editor editor;
	private static SeekBar minBar;
	private static SeekBar maxBar;
	private static GraphView graphView;
	/**
	 * Receives the location in onCreate or storeLocation; graphView draws through it as its
	 * PlotRenderer, and onProgressChanged asks it for the current brightness.
	 */
	private static DaylightAdjuster daylightAdjuster;
	/**
	 * Tells onResume whether it may swap in the waiting or enable-location layout.
	 */
	private boolean waiting = true;
	private LocationListener locationListener;
	/**
	 * Default for the stored coordinates; no real latitude or longitude reaches Float.MAX_VALUE,
	 * so it marks a missing value.
	 */
	public static final float NO_LOCATION = Float.MAX_VALUE;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		  
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears any notifications this app has posted as soon as the settings screen opens.
		nm.cancelAll();

		if (DaylightIntentReceiver.isExpired(this)) {
			Log.d(TAG, "Trial has expired, showing expired view");
			setContentView(R.layout.daylight_settings_activity_expired);
			// The expired screen stays put, because onResume only changes layouts while waiting is
			// true.
			waiting = false;

			Button button = (Button) findViewById(R.id.marketlink);
			button.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=se.caltavan.android.daylight"));
			    	startActivity(intent);
				}
            });
	
		} else {
			Intent intent = new Intent();
			intent.setAction(DaylightIntentReceiver.START_ALARM_INTENT);
			// Sent on every non-expired create, whether or not a location is already stored.
			sendBroadcast(intent);

			setTitle(R.string.settings);
			daylightAdjuster = new DaylightAdjuster(this);
	
			settings = getSharedPreferences(DaylightIntentReceiver.PREFS_NAME, Context.MODE_PRIVATE);
			float latitude = settings.getFloat("latitude", NO_LOCATION);
			float longitude = settings.getFloat("longitude", NO_LOCATION);

			// Both coordinates must be stored; if either still holds NO_LOCATION, the location is
			// looked up again.
			if (latitude != NO_LOCATION && longitude != NO_LOCATION) {
				daylightAdjuster.setLocation(latitude, longitude);
				showSettingsView();
			} else {
				// We don't know the current location, let's find out
				LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	
				boolean networkProviderEnabled = locationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
				boolean gpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	
				// is GPS switched on?
				if (gpsProviderEnabled) {
					Location location = locationManager
							.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					if (location != null) {
						// store the current location
						storeLocation(location);
						// we know our location;
						// no need to listen for new ones
						showSettingsView();
						// Returning here skips registering a listener, so onDestroy has nothing to
						// remove.
						return;
					}
				} else {
					Location location = null;
					if (networkProviderEnabled) {
						location = locationManager
								.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
						if (location != null) {
							// store the current location
							storeLocation(location);
							// we know our location; no need
							// to listen for new ones
							showSettingsView();
							return;
						}
					}
				}
	
				/*
				 * If we don't know where we are, now let's ask the location
				 * manager to figure it out.
				 */
		        locationListener = new LocationListener() {
		            public void onLocationChanged(Location location) {
		            	// Only the first fix is needed, and removing the listener first keeps
		            	// later fixes from rebuilding the settings view.
		            	locationManager.removeUpdates(this);
		            	storeLocation(location);
		            	showSettingsView();
		            }

					public void onStatusChanged(String provider, int status,Bundle extras) { }

					public void onProviderEnabled(String provider) {
						// The newly enabled provider may already know where we are
						Location location = locationManager.getLastKnownLocation(provider);
						if (location != null) {
							locationManager.removeUpdates(this);
							storeLocation(location);
							showSettingsView();
						}
					}

					public void onProviderDisabled(String provider) { }
		        };

		        // A zero minimum time and distance deliver a fix as soon as the provider has one.
		        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
		        if (!networkProviderEnabled) {
		        	// Only fall back to GPS when the network locator is disabled.
		        	locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
		        }
		        
				// This layout stays up until a listener callback calls showSettingsView.
				setContentView(R.layout.daylight_settings_activity_waiting);
			}
		}
	}

	public void onResume() {
		super.onResume();

		// waiting turns false in showSettingsView and on the expired screen, so a resume replaces
		// neither. With no provider enabled, a button to the system location settings is shown
		// instead.
		if (waiting) {
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			boolean networkProviderEnabled = locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			boolean gpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

			// One enabled provider is enough to keep waiting on the registered listener.
			if (networkProviderEnabled || gpsProviderEnabled) {
				setContentView(R.layout.daylight_settings_activity_waiting);
			} else {
				setContentView(R.layout.daylight_settings_activity_enable_location);
				Button button = (Button) findViewById(R.id.locationSettingsButton);
				button.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) {
						// When the user comes back from system settings, onResume runs again and
						// checks the providers afresh.
						startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				});
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Null when a stored or last known location made a listener unnecessary, and on the
		// expired screen.
		if (locationListener != null) {
			((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
		}
	}
	
	/**
	 * The coordinates are narrowed to float because they are stored with putFloat, and the fix
	 * time is saved as lastLocationCheck. commit writes synchronously before the adjuster gets the
	 * full-precision location.
	 */
	private void storeLocation(Location location) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putFloat("latitude", (float) location.getLatitude());
		editor.putFloat("longitude", (float) location.getLongitude());
		editor.putLong("lastLocationCheck", location.getTime());
		editor.commit();
		daylightAdjuster.setLocation(location);
	}

	private void showSettingsView() {
		// Clearing waiting keeps onResume from replacing this layout with the waiting one.
		setContentView(R.layout.daylight_settings_activity);
		waiting = false;

		graphView = (GraphView) findViewById(R.id.graph);
		graphView.setPlotRenderer(daylightAdjuster);

		editor = settings.edit();
		// The defaults span the bars' whole 0 to 255 scale: full brightness by day and zero at
		// night.
		int day_brightness = settings.getInt("day_brightness", 255);
		int night_brightness = settings.getInt("night_brightness", 0);
		// The default equals the first table entry, so the search finds index 0.
		long locationCheckInterval = settings.getLong("locationCheckInterval", AlarmManager.INTERVAL_FIFTEEN_MINUTES);

		maxBar = (SeekBar) findViewById(R.id.maxbar);
		maxBar.setMax(255);
		maxBar.setProgress(day_brightness);
		maxBar.setOnSeekBarChangeListener(this);

		minBar = (SeekBar) findViewById(R.id.minbar);
		minBar.setMax(255);
		minBar.setProgress(night_brightness);
		minBar.setOnSeekBarChangeListener(this);

		Spinner spinner = (Spinner) findViewById(R.id.locationspinner);
		ArrayAdapter<CharSequence> locationCheckIntervalsAdapter = ArrayAdapter.createFromResource(
				this, R.array.location_check_array, android.R.layout.simple_spinner_item);
		    locationCheckIntervalsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(locationCheckIntervalsAdapter);
		// Maps the stored interval back to a spinner position; for example, a stored INTERVAL_DAY
		// is found at index 2.
		int currentSelection = Arrays.binarySearch(locationCheckIntervals, locationCheckInterval);
		spinner.setSelection(currentSelection);
		spinner.setOnItemSelectedListener(this);
		
	}

	/**
	 * Each move saves the bar's value at once and redraws the graph, so the plot shows the new
	 * limit immediately.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromTouch) {
		// Only the two bars registered in showSettingsView use this listener, so any bar other
		// than maxBar is minBar.
		if (seekBar == maxBar) {
			editor.putInt("day_brightness", progress);
		} else {
			editor.putInt("night_brightness", progress);
		}
		editor.commit();
		graphView.invalidate();
		
		long now = System.currentTimeMillis();
		// The adjuster reads the just-committed limits, so the brightness reflects the bar being
		// moved.
		int brightness = daylightAdjuster.getBrightness(now);

		// Change the current screen brightness to match what the graph displays at this time.
		Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// The window attribute takes 0.0 to 1.0, so the 0 to 255 value is scaled; for example, 128
		// becomes about 0.50.
		lp.screenBrightness = brightness / 255f;
		getWindow().setAttributes(lp);
		
	}

	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// pos indexes the table directly; for example, position 1 stores INTERVAL_HOUR.
		long locationCheckInterval = locationCheckIntervals[pos];
		editor.putLong("locationCheckInterval", locationCheckInterval);
		editor.commit();
	}

	public void onNothingSelected(AdapterView parent) {

	}

}
