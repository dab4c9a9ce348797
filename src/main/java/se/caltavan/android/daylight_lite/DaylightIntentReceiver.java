/*
 * Receives boot, start and periodic alarm broadcasts and sets the system screen brightness from
 * the daylight curve. Boot or start replaces any existing repeating alarm with an inexact one
 * firing about every fifteen minutes, and every alarm applies the brightness again. Applying needs
 * coordinates stored in shared preferences and checked within an interval. Otherwise it asks the
 * location service for a fix, whose listener stores it and applies brightness. While the trial
 * flag is set, each broadcast first checks install age; after seven days it cancels the alarm,
 * posts a notification and stops.
 */
package se.caltavan.android.daylight_lite;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

public class DaylightIntentReceiver extends BroadcastReceiver {
    private static final String TAG = "DaylightIntentReceiver";
    public static final String START_ALARM_INTENT = "se.caltavan.android.daylight_lite.START_ALARM";
    private static final String ALARM_BROADCAST = "se.caltavan.android.daylight_lite.ALARM";
    /**
     * Sentinel default for coordinates that were never stored. Any stored value equal to it counts
     * as missing.
     */
    public static final float NO_LOCATION = Float.MAX_VALUE;
    public static final String PREFS_NAME = "DaylightPreferences";
    private static final String SCREEN_BRIGHTNESS_MODE = "screen_brightness_mode";
    private static final int SCREEN_BRIGHTNESS_MODE_MANUAL = 0;
    private static final int SCREEN_BRIGHTNESS_MODE_AUTOMATIC = 1;
    
	private static final boolean IS_TRIAL_VERSION = true;
    private static final long TRIAL_LENGTH = 7 * 24 * 60 * 60 * 1000; // 7 days trial
    /**
     * Static so a later fetch can find and unregister a listener left behind by an earlier one.
     */
    private static LocationListener locationListener;

	@Override
	public void onReceive( Context context, Intent intent ) {
		String action = intent.getAction();
        Log.d(TAG, "Recieved intent: " + action);
        
        if (IS_TRIAL_VERSION) {
	        Log.d(TAG, "Checking if trial expired");
			if (DaylightIntentReceiver.isExpired(context)) {

				// We're beyond the trial period. Do nothing, tell the user the trial has expired and then cancel the alarm
				PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(ALARM_BROADCAST), 0);
				AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			    am.cancel(alarmIntent);
		        Log.d(TAG, "Trial has expired, exiting.");
		        
		        int icon = R.drawable.icon;
		        CharSequence tickerText = "Trial Expired";
		        long when = System.currentTimeMillis();

		        Notification notification = new Notification(icon, tickerText, when);
		        
		        Context contxt = context;
		        CharSequence contentTitle = "Trial Expired";
		        CharSequence contentText = "Your trial of Daylight Automatic Brightness has expired";
		        Intent notificationIntent = new Intent(contxt, DaylightSettingsActivity.class);
		        PendingIntent contentIntent = PendingIntent.getActivity(contxt, 0, notificationIntent, 0);
		        notification.setLatestEventInfo(contxt, contentTitle, contentText, contentIntent);
		        
		        String ns = Context.NOTIFICATION_SERVICE;
		        NotificationManager nm = (NotificationManager) context.getSystemService(ns);
		        // Uses the fixed id 1, so repeated expiry broadcasts replace one notification
		        // instead of stacking.
		        nm.notify(1, notification);

				return;
			}
		}

		if (action.equals(Intent.ACTION_BOOT_COMPLETED)
				|| action.equals(START_ALARM_INTENT)) {

			// First cancel any existing alarm
			PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(ALARM_BROADCAST), 0);
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		    am.cancel(alarmIntent);
			am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 
					SystemClock.elapsedRealtime(),
					AlarmManager.INTERVAL_FIFTEEN_MINUTES, 
					alarmIntent);
			setBrightnessFromDaylight(context);
		}
		if (action.equals(ALARM_BROADCAST)) {
		    Log.d(TAG, "Alarm went off");
			setBrightnessFromDaylight(context);
		}
	}
    
    public void setBrightnessFromDaylight( Context context ) {
		SharedPreferences settings = context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );		
	    float latitude = settings.getFloat( "latitude", NO_LOCATION );
	    float longitude = settings.getFloat( "longitude", NO_LOCATION );
	    // Coordinates checked longer ago than this interval count as stale; the default is one
	    // hour.
	    long locationCheckInterval = settings.getLong("locationCheckInterval", AlarmManager.INTERVAL_HOUR);
	    long lastLocationCheck = settings.getLong("lastLocationCheck", 0);
	    long now = System.currentTimeMillis();    
	    // Both conditions must hold. The default lastLocationCheck of 0 makes the elapsed time
	    // huge, so a first run always fetches.
	    if (now - lastLocationCheck < locationCheckInterval
	    	&& (latitude != NO_LOCATION && longitude != NO_LOCATION)) {
		    Log.d(TAG, "Adjusting brightness");

			// A fresh DaylightAdjuster is built on each call, reading day and night brightness
			// from preferences.
			DaylightAdjuster daylightAdjuster = new DaylightAdjuster( context );
			daylightAdjuster.setLocation( latitude, longitude );
			int brightness = daylightAdjuster.getBrightness( now );

	        ContentResolver cr = context.getContentResolver();
	        Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, brightness);
	        // Sets the brightness mode key to the manual value alongside the level.
	        Settings.System.putInt(cr, SCREEN_BRIGHTNESS_MODE, SCREEN_BRIGHTNESS_MODE_MANUAL);
    	} else {
		    Log.d(TAG, "Fetching location");
			
	    	// Location is missing or too old, fetch again
			fetchLocation( context );
    	}
    }
    
    private void fetchLocation(final Context context) {
		final LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);

		if (locationListener != null) {
			// A fix that never came leaves the last listener registered; drop it before asking again.
			locationManager.removeUpdates(locationListener);
		}
		locationListener = new LocationListener() {
			public void onLocationChanged(Location location) {
			    Log.d(TAG, "Received location update");
				SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putFloat("latitude", (float) location.getLatitude());
				editor.putFloat("longitude", (float) location.getLongitude());
				// Stamping lastLocationCheck with the current time makes the call below take the
				// adjust branch rather than fetching again.
				editor.putLong("lastLocationCheck", System.currentTimeMillis());
				editor.commit();
				setBrightnessFromDaylight(context);
				// One fix is enough. The listener unregisters itself from every provider it was
				// registered with.
				locationManager.removeUpdates(this);
			}

			public void onStatusChanged(String provider, int status,
					Bundle extras) {
			}

			public void onProviderEnabled(String provider) {
				// Only when the network provider returns: removing first drops any GPS request,
				// then the network request is made again.
				if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
					locationManager.removeUpdates(this);
					locationManager.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER,
							AlarmManager.INTERVAL_FIFTEEN_MINUTES, 5000, this);
				}
			}

			public void onProviderDisabled(String provider) {
				// Losing the network provider adds a GPS request on the same listener.
				if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
					locationManager.requestLocationUpdates(
							LocationManager.GPS_PROVIDER,
							AlarmManager.INTERVAL_FIFTEEN_MINUTES, 5000, this);
				}
			}
		};

		// Network is asked first, with updates at most every fifteen minutes or 5000 m. GPS is
		// added only if network is disabled right now.
		locationManager.requestLocationUpdates(
				LocationManager.NETWORK_PROVIDER,
				AlarmManager.INTERVAL_FIFTEEN_MINUTES, 5000, locationListener);

	    if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER,
					AlarmManager.INTERVAL_FIFTEEN_MINUTES, 5000, locationListener);
	    }
    }
    
    public static boolean isExpired (Context context) {
    	boolean expired = false;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        long now = System.currentTimeMillis();
        // A missing install time defaults to now. A value equal to now is taken as the first run
        // and stored, so later calls measure from it.
        long installedTime = settings.getLong("installedTime", now);
        if (installedTime == now) {
	        SharedPreferences.Editor editor = settings.edit();
			editor.putLong("installedTime", now);
	        editor.commit();
        }
        
        long diff = now - installedTime;
        // Expired only once more than seven days (604,800,000 ms) have passed; the first run gives
        // a diff of 0.
        if (diff > TRIAL_LENGTH) {
        	expired = true;
        }
    	
        
        return expired;
    }
}
