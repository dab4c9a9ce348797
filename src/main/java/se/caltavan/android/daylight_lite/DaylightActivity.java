/*
 * Runs a short-lived screen that applies one brightness action and then closes itself. The
 * intent's action picks the path: copy the stored system brightness into this window, or step the
 * level up or down by 10 on the 0–255 scale. Each path writes through the window's layout
 * parameters so the change shows at once. A background thread then waits 50 ms and finishes the
 * activity.
 */
package se.caltavan.android.daylight_lite;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

public class DaylightActivity extends Activity {
    private static final String TAG = "DaylightActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Get the action we are performing
		Intent intent = getIntent();
		String action = intent.getAction();
        Log.d(TAG, "Action received: " + action);
		// Any other action changes nothing and starts no finishing thread.
		if (action.equals("se.caltavan.android.daylight_lite.UpdateBrightness")) {
			updateBrightness();
		} else if (action.equals("se.caltavan.android.daylight_lite.RaiseBrightness")) {
			changeBrightness( 10 );
		} else if (action.equals("se.caltavan.android.daylight_lite.LowerBrightness")) {
			changeBrightness(-10 );
		}		
	}
	
    private void changeBrightness( int adjustBrightness ) {
		if (adjustBrightness != 0) {
			try {
				ContentResolver cr = getContentResolver();
				int currentBrightness = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS);
				// Clamps to 0–255. At 250, a step of +10 gives 260, which is stored as 255. At 5,
				// a step of -10 gives 0.
				int brightness = Math.max(Math.min(currentBrightness + adjustBrightness, 255), 0);
				if (brightness == currentBrightness) {
					finish();
				}
				// The system setting keeps the level for later. The window attribute, as a 0–1
				// fraction, makes this window show it now.
				Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, brightness);
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.screenBrightness = brightness / 255.0f;
				getWindow().setAttributes(lp);
				Log.d(TAG, "Current brightness " + currentBrightness + ", set to " + brightness );
			} catch (Exception e) {
				Log.d(TAG, "changeBrightness: " + e );
			}

			final Activity activity = this;
			Thread t = new Thread() {
				public void run() {
					try {
						sleep(50);
					} catch (InterruptedException ie) {
					}
					activity.finish();
				}
			};
			t.start();
		}
	}
	
    private void updateBrightness() {
		try {
			ContentResolver cr = getContentResolver();
			// This path only reads the stored level and never writes the system setting; it just
			// mirrors the level into the window.
			int brightness = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS);				
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.screenBrightness = brightness / 255.0f;
			getWindow().setAttributes(lp);
			Log.d(TAG, "Setting brightness to " + brightness );
		} catch (Exception e) {
			Log.d(TAG, "changeBrightness: " + e );
		}

		final Activity activity = this;
		Thread t = new Thread() {
			public void run() {
				try {
					sleep(50);
				} catch (InterruptedException ie) {
				}
				activity.finish();
			}
		};
		t.start();
	}

}
