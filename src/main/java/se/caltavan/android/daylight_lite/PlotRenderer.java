package se.caltavan.android.daylight_lite;

import android.graphics.Canvas;

/**
 * Interface for drawing info viz stuff on GraphVIew
 */

interface PlotRenderer {
	/**
	 * Bounds are view pixels, and plotTop is less than plotBottom.
	 */
	void renderPlot(Canvas canvas, float plotTop, float plotBottom, float plotLeft, float plotRight);
	void renderBackground(Canvas canvas, float plotTop, float plotBottom, float plotLeft, float plotRight);
}
