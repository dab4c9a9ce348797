/*
 * Shows a slider and plus/minus buttons for setting screen brightness by hand, plus a link to the
 * settings screen. Dragging the slider writes each new value at once. Holding a button starts a
 * task on the UI handler that moves brightness one step every 100 ms and pulls the slider along,
 * until the finger lifts or the touch is cancelled. Each write goes both to the system setting and
 * to this window, clamped to 0–255.
 */
package se.caltavan.android.daylight_lite;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;

public class DaylightAdjustActivity extends Activity implements SeekBar.OnSeekBarChangeListener, View.OnTouchListener {
    private static final String TAG = "DaylightAdjustActivity";
    
    /**
     * Both are static. The slider is the one from the most recent onCreate, and the step (+1, -1
     * or 0) is the one set by the last button press.
     */
    private static SeekBar seekBar = null;
	private static int repeatAdjustment = 0;
	private Handler mHandler = new Handler();
	/**
	 * Reposts itself every 100 ms, so one press keeps stepping until removeCallbacks stops it.
	 * setProgress also fires onProgressChanged, which writes the same value again.
	 */
	private Runnable mUpdateTask = new Runnable() {
		public void run() {
			setBrightness(getBrightness() + repeatAdjustment);
			seekBar.setProgress(getBrightness());
	        mHandler.postAtTime( this, SystemClock.uptimeMillis() + 100 );
		}
	};	
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.adjust_brightness );
		
		setContentView(R.layout.daylight_adjust_activity);
		seekBar = (SeekBar) findViewById(R.id.adjustbar);
		// The slider range matches the 0–255 brightness scale, so progress is used as the level
		// without conversion.
		seekBar.setMax( 255 );
		seekBar.setProgress(getBrightness());
		seekBar.setOnSeekBarChangeListener(this);
		
		Button plusButton = (Button) findViewById(R.id.plus);
		plusButton.setOnTouchListener(this);
		Button minusButton = (Button) findViewById(R.id.minus);
		minusButton.setOnTouchListener(this);
		
		View settings = findViewById(R.id.settings);
		settings.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		        // When clicked, open the settings activity
		        Intent intent = new Intent();
		        intent.setClassName(
		        		"se.caltavan.android.daylight_lite",
		        		"se.caltavan.android.daylight_lite.DaylightSettingsActivity");
				startActivity(intent);
			}
        });
	}
	
	@Override
	public void onProgressChanged( SeekBar seekBar, int progress, boolean fromTouch ) {
		setBrightness(progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
	
	@Override
	public boolean onTouch( View button, MotionEvent event ) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			switch( button.getId() ) {
			case R.id.plus:
				repeatAdjustment = 1;
				break;
			case R.id.minus:
				repeatAdjustment = -1;
				break;
			}
			// Removing first keeps a second press from starting a parallel repeat chain. The first
			// step comes 100 ms after the press.
			mHandler.removeCallbacks(mUpdateTask);
			mHandler.postAtTime( mUpdateTask, SystemClock.uptimeMillis() + 100 );
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mHandler.removeCallbacks(mUpdateTask);
		}
		// Returning false leaves the event to the button's own handling.
		return false;
	}

	/**
	 * Returns 0 if the setting can't be read, so a button step would then start from 0.
	 */
	private int getBrightness() {
		int brightness = 0;
		try {
			ContentResolver cr = getContentResolver();
			brightness = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS);				
		} catch( Exception e ) {
			Log.d(TAG, "Can't get current brightness: " + e );
		}
		return brightness;
	}

	/**
	 * Out-of-range input is clamped. Holding plus at 255 asks for 256 and writes 255, so the level
	 * just stays put.
	 */
	private void setBrightness(int brightness) {
		if (brightness < 0) {
			brightness = 0;
		}
		if (brightness > 255 ) {
			brightness = 255;
		}
		ContentResolver cr = getContentResolver();
		Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, brightness);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = brightness / 255.0f;
		getWindow().setAttributes(lp);
	}

}
