/*
 * Models a day's brightness curve from the sun's position and draws it as a plot. Given a
 * location, it computes today's sunrise, solar noon and sunset with the sunrise equation in Julian
 * days, recomputing when the UTC day number changes. A time becomes a daylight level running 0→1
 * from sunrise to sunset and -1→0 through the night. A sigmoid sum maps that level onto the range
 * between the night and day brightness from shared preferences, which a listener keeps current.
 * The render methods draw a night/day shaded background and the brightness curve across one local
 * day.
 */
package se.caltavan.android.daylight_lite;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.location.Location;
import android.text.format.Time;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;

public class DaylightAdjuster implements PlotRenderer, SharedPreferences.OnSharedPreferenceChangeListener {
	
    /**
     * Julian date of the Unix epoch, used to turn Julian dates into milliseconds since 1970.
     */
    private static final double EPOCH_JULIAN_DAY = 2440587.5;
	private static final String TAG = "DaylightAdjuster";

	private Context context;
	/**
	 * 0 means never computed, so the first level or background query always calls
	 * updateSunriseAndSunset.
	 */
	private int lastUpdateJulianDate = 0;
	private double latitude;
	private double longitude;
	private boolean hasLocation = false;
	private int day_brightness;
	private int night_brightness;
	private Paint linePaint;
	private Paint pointPaint;
	private Paint backgroundPaint;
	private Paint gradientPaint;
	/**
	 * Today's sunrise, sunset and solar noon in epoch milliseconds. They stay 0 until a
	 * computation with a location runs.
	 */
	private long JriseMs;
	private long JsetMs;
	private long JtransitMs;

	public DaylightAdjuster(Context currentContext) {
		context = currentContext;
		SharedPreferences settings = context.getSharedPreferences( DaylightIntentReceiver.PREFS_NAME, Context.MODE_PRIVATE );
		day_brightness   = settings.getInt( "day_brightness",   255 );
		night_brightness = settings.getInt( "night_brightness",   0 );
		settings.registerOnSharedPreferenceChangeListener( this );
		
		linePaint = new Paint();
		linePaint.setAntiAlias( true );
		linePaint.setColor(0xffffcd4d);
		linePaint.setStrokeWidth( 2 );
		linePaint.setShadowLayer(2, 1, 1, 0xff67521f);
		
		pointPaint = new Paint();
		pointPaint.setAntiAlias( true );
		pointPaint.setColor(0xffffcd4d);
		pointPaint.setStrokeWidth( 1 );
		pointPaint.setShadowLayer(2, 1, 1, 0xff67521f);
		
		backgroundPaint = new Paint();
		backgroundPaint.setColor(0xffaaaaaa);
		
		gradientPaint = new Paint();
		gradientPaint.setColor(0xffaaaaaa);
	}
	
	public boolean hasLocation() {
		return hasLocation;
	}
	
	/**
	 * Longitude is stored negated (west positive), which is the sign the formulas in
	 * updateSunriseAndSunset work with.
	 */
	public void setLocation(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = -longitude;
		this.hasLocation = true;
	}
	
	public void setLocation(Location location) {
		this.latitude = location.getLatitude();
		this.longitude = - location.getLongitude();
		this.hasLocation = true;
	}
	
	@Override
	public void onSharedPreferenceChanged( SharedPreferences settings, String key ) {
		if (key.equals("day_brightness")) {
			day_brightness   = settings.getInt( "day_brightness",   255 );
		} else if (key.equals("night_brightness")) {
			night_brightness = settings.getInt( "night_brightness",   0 );
		}		
	}
	
	private void updateSunriseAndSunset() {
		if (this.hasLocation) {
			double latitudeRad  = (latitude * Math.PI) / 180.0;
			double longitudeRad = (longitude * Math.PI) / 180.0;
			
            Log.d(TAG, "Location: latitude " + latitude + ", longitude " + longitude );

			// Calculate cycle number n
			final int Jday = Time.getJulianDay(new Date().getTime(), 0);
			lastUpdateJulianDate = Jday;
			// nStar counts days since the 2451545 epoch, shifted by the longitude's share of a
			// day. Rounding it gives the cycle n, and JNoon is the approximate solar noon of that
			// cycle.
			double nStar = Jday - 2451545 - 0.0009 - longitude / 360;
			long n = Math.round(nStar);
			final double J_0 = 0.0009;
			double JNoon = 2451545 + J_0 + longitude / 360 + n;

			// M is the solar mean anomaly, C the equation of centre and lambdaSun the ecliptic
			// longitude, all in degrees until converted.
			double M_deg = (357.5291 + 0.98560028 * (JNoon - 2451545)) % 360;
			double M = (M_deg * Math.PI) / 180;
			double C = 1.9148 * Math.sin(M) + 0.0200 * Math.sin(2 * M) + 0.0030
					* Math.sin(3 * M);
			double lambdaSun = (M_deg + C + 180 + 102.9372) % 360;
			double lambdaSunRad = (lambdaSun * Math.PI) / 180;

			// Solar noon is JNoon corrected by the equation-of-time terms.
			double Jtransit = JNoon + 0.0053 * Math.sin(M) - 0.0069 * Math.sin(2 * lambdaSunRad);
			
			double epsilon = Math.toRadians(23.45);
			// delta is the sun's declination using a 23.45 degree tilt. cosOmega0 is the cosine of
			// the hour angle at which the sun's altitude is -0.83 degrees.
			double delta = Math.asin(Math.sin(lambdaSunRad) * Math.sin(epsilon));
			double cosOmega0 = ((Math.sin(Math.toRadians(-0.83)) - Math.sin(latitudeRad) * Math.sin(delta))) / (Math.cos(latitudeRad) * Math.cos(delta));
			// Sunset is the transit plus the hour angle as a fraction of a day. Sunrise mirrors it
			// the same distance before transit.
			double J_set = 2451545 + J_0 + (Math.acos(cosOmega0) + longitudeRad) / (2 * Math.PI) + n + 0.0053 * Math.sin(M) - 0.0069 * Math.sin(2 * lambdaSunRad);
			double J_rise = Jtransit - (J_set - Jtransit);

            Log.d(TAG, "Jrise = " + J_rise + ", Jset = " + J_set + ", Jtransit = " + Jtransit );

			// Converts Julian days to epoch ms by subtracting the epoch's Julian date and
			// multiplying by 86,400,000. For example, 2440588.0 becomes 43,200,000, which is noon
			// UTC on 1 Jan 1970.
			JriseMs = Math.round((J_rise- EPOCH_JULIAN_DAY) * (24.0 * 60.0 * 60.0 * 1000.0));
			JsetMs = Math.round((J_set- EPOCH_JULIAN_DAY) * (24.0 * 60.0 * 60.0 * 1000.0));
			JtransitMs = Math.round((Jtransit - EPOCH_JULIAN_DAY) * (24.0 * 60.0 * 60.0 * 1000.0));
			// The UTC strings below feed the log only.
			Time time = new Time("UTC");

			time.set(JriseMs);
			String JriseString = time.toString();
			time.set(JsetMs);
			String JsetString = time.toString();
			time.set(JtransitMs);
			String JtransitString = time.toString();
			long now = System.currentTimeMillis();
			time.set(now);
			String nowString = time.toString();

			Log.d(TAG, "Now:       " + nowString );
			Log.d(TAG, "Jrise:     " + JriseString );
			Log.d(TAG, "Jtransit:  " + JtransitString );
			Log.d(TAG, "Jset:      " + JsetString );
			
		}		
	}
	
	public double getLevelOfDaylight( long time ) {
		double levelOfDaylight;
		// Update sunrise and sunset if the date has changed since last time
		int Jday = Time.getJulianDay(new Date().getTime(), 0);
		// Without a location, updateSunriseAndSunset leaves the times and the stored day
		// untouched, so this check repeats on each call.
		if (Jday != lastUpdateJulianDate) {
			updateSunriseAndSunset();
		}

		// Night length is whatever remains of 24 h; a 16 h day leaves 8 h of night.
		long lengthOfDay = JsetMs - JriseMs;
		long lengthOfNight = (24 * 60 * 60 * 1000) - lengthOfDay;

		// With sunrise at 06:00 and sunset at 18:00 (12 h night): 12:00 gives 0.5, 21:00 gives -1
		// + 3/12 = -0.75, and 03:00 gives -3/12 = -0.25. The night thus climbs from -1 at sunset
		// to 0 at sunrise.
		if (time > JriseMs && time < JsetMs) {
			// Day time
			levelOfDaylight = (double)(time - JriseMs) / (double)lengthOfDay;
		} else if (time > JsetMs){
			// Night time in the early evening
			levelOfDaylight = -1 + (double)(time - JsetMs) / (double) lengthOfNight;
		} else {
			levelOfDaylight = (double)(time - JriseMs) / (double)lengthOfNight;			
		}
		
    	return levelOfDaylight;
	}
	
	public long getMidnightInMs() {
		long now = System.currentTimeMillis();
		// Uses the default time zone, so midnight is local, while the sun times come from a UTC
		// day number.
		Calendar midnight = Calendar.getInstance();
		midnight.setTimeInMillis(now);
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		long midnightMs = midnight.getTimeInMillis();
		return midnightMs;
	}

	public double getTimeOfDay( long timeInMs ) {
		long midnightMs = getMidnightInMs();
		// Fraction of a day since today's local midnight; 18:00 gives 0.75. Times on other days
		// fall below 0 or above 1.
		double timeOfDay = (timeInMs - midnightMs) / (24.0 * 60.0 * 60.0 * 1000.0);
		return timeOfDay;
	}

	public long getTimeInMs( double timeOfDay ) {
		long midnightMs = getMidnightInMs();
		// Inverse of getTimeOfDay: 0.25 maps to 06:00 local time today.
		long time = midnightMs + Math.round((24.0 * 60.0 * 60.0 * 1000) * timeOfDay);
		return time;
	}
		
	public double getDaylightBrightness( double timeOfDay ) {
		long time = getTimeInMs(timeOfDay);
		// Each clamped term ramps from 0 to 1 over the hour centred on sunrise or sunset. Their
		// difference is 1 by day, 0 at night, and exactly 0.5 at sunrise or sunset.
		double daylight = Math.max(Math.min(0.5 + (time - JriseMs) / (1.0 * 60.0 * 60.0 * 1000),1),0)-Math.max(Math.min(0.5 + (time - JsetMs) / (1.0 * 60.0 * 60.0 * 1000),1),0);
		return daylight;
	}
	
	public int getBrightness( long time ) {
		double levelOfDaylight = getLevelOfDaylight(time);
		int brightness = getBrightness(levelOfDaylight);
    	return brightness;
	}

	public int getBrightness( double levelOfDaylight ) {
		double K = 25;
		double shift = 0.05;
		// The three sigmoids with steepness K sum to near 1 for day levels and near 0 at night,
		// with steps near level 0.05 and near -0.95 just after sunset. At level 0.05 the sum is 1
		// + 0.5 - ≈1 - ≈0 = 0.5, so night 0 and day 255 give round(127.5) = 128.
		int brightness = night_brightness + (int)Math.round((day_brightness - night_brightness) * (1 + 1/(1+Math.exp(-K * (levelOfDaylight - shift))) - 1/(1+Math.exp(-K * (levelOfDaylight - shift + 1))) - 1/(1+Math.exp(-K * (levelOfDaylight - shift - 1)))));
    	return brightness;
	}

	@Override
	public void renderBackground(Canvas canvas, float top, float bottom,
			float left, float right) {
        Log.d(TAG, "renderBackground(" + top + ", " + bottom + ", " + left + ", " + right + ") called");		
        
        // Update sunrise and sunset if the date has changed since last time
		int Jday = Time.getJulianDay(new Date().getTime(), 0);
		if (Jday != lastUpdateJulianDate) {
			updateSunriseAndSunset();
		}

        // Sun times as fractions of the local day, used as gradient stops.
        float sunrise = (float) getTimeOfDay(JriseMs);
        float sunset = (float) getTimeOfDay(JsetMs);
		float gradWidth = 0.02f;
		int colorDay = 0xffaaaaaa;
		int colorNight = 0x64aaaaaa;
		// Night gets the translucent colour. Each switch blends over 0.02 of a day (about 29
		// minutes) either side of sunrise and sunset.
		int[] colors = {colorNight, colorNight, colorDay, colorDay, colorNight, colorNight};
		float[] pos = {0f, sunrise-gradWidth, sunrise+gradWidth, sunset-gradWidth, sunset+gradWidth, 1f};
		// Horizontal gradient from left to right, clamped beyond the end stops.
		Shader shader = new LinearGradient(left,bottom,right,bottom,colors,pos,Shader.TileMode.CLAMP);
		backgroundPaint.setShader(shader);
		canvas.drawRect(left, top, right, bottom, backgroundPaint);
	}

	@Override
	public void renderPlot(Canvas canvas, float top, float bottom, float left,
			float right) {
        Log.d(TAG, "renderPlot(" + top + ", " + bottom + ", " + left + ", " + right + ") called");
        float height = bottom - top;
        float width = right - left;
        
        // Plot the graph over the day in 200 steps
        int numberOfSteps = 200;
        float x1, x2, y1, y2;
        // Each of the 200 segments takes four floats (x1, y1, x2, y2), chained so each starts
        // where the last ended.
        float[] linePoints = new float[numberOfSteps * 4];
        x1 = left;
        // Brightness 0–255 is scaled to the plot height and flipped so higher values sit nearer
        // the top. The first point is at local midnight.
        y1 = bottom - ((getBrightness(getTimeInMs(0)) * height) / 255);
		for (int i = 1; i <= numberOfSteps; i++) {
        	float x = (float)i / (float)numberOfSteps;
        	// x marks the end of step i, but brightness is sampled at its midpoint: i=1 gives
        	// x=0.005 and time 0.0025.
        	float time = ((float)i - 0.5f) / (float)numberOfSteps;
        	x2 = left + width * x;
        	y2 = bottom - ((getBrightness(getTimeInMs(time)) * height) / 255);
        	linePoints[(i-1)*4] = x1;
        	linePoints[(i-1)*4+1] = y1;
        	linePoints[(i-1)*4+2] = x2;
        	linePoints[(i-1)*4+3] = y2;
        	x1 = x2;
        	y1 = y2;
		}
		canvas.drawLines(linePoints, linePaint);
		// Marks the current time with a radius-4 dot on the curve.
		long time = System.currentTimeMillis();
		y1 = bottom - ((getBrightness(time) * height) / 255);
		x1 = left + (float)getTimeOfDay(time) * width;
		canvas.drawCircle(x1, y1, 4, pointPaint);
	}

}
