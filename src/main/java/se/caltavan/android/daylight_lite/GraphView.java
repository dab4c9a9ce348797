/*
 * Draws the frame of a brightness-against-time-of-day chart: the axes, ticks, labels and a plot
 * area whose contents come from an optional PlotRenderer. onSizeChanged turns the fractional
 * paddings into pixel bounds for the plot area. onDraw passes those bounds to the renderer's
 * renderBackground and then renderPlot, and draws the axes on top. Without a renderer it fills the
 * view black and the plot area grey. The x axis spans one day and the y axis spans brightness 0 to
 * 255.
 */
package se.caltavan.android.daylight_lite;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class GraphView extends View {

    private static final String TAG = "DaylightGraphView";

    private float axisLabelTextSize = 13.0f;
    private Paint axisPaint;
    private Paint axisLabelPaint;
    private Paint dataBgPaint;

    //axis-to-edge padding
    private float axisPaddingTop = 0.05f;
    /**
     * Each padding is a fraction of the view's width or height, not pixels; the larger left share
     * leaves room for the y labels and title.
     */
    private float axisPaddingBottom = 0.05f;
    private float axisPaddingRight = 0.05f;
    private float axisPaddingLeft = 0.10f;
    private float axisTextHeight;

    //plot area dimensions
    private float plotTop;
    private float plotBottom;
    private float plotLeft;
    private float plotRight;
    private float plotWidth;
    private float plotHeight;

    //axis ticks
    private float[] xAxisTicks = { 0.0f, 0.125f, 0.25f, 0.375f, 0.5f, 0.625f, 0.75f, 0.875f, 1.0f };
    /**
     * Ticks sit at fractions of plotWidth, one every three hours; an empty label gets a tick but
     * no text.
     */
    private String[] xAxisTicksLabels = {"00:00", "", "06:00", "", "12:00", "", "18:00", "", "24:00"};
	private String xLabel = "Time of Day";

    /**
     * Fractions of plotHeight, measured upward from plotBottom.
     */
    private float[] yAxisTicks = {0.0f, 1.0f};
    private String[] yAxisTicksLabels = {"0", "255"};
	private String yLabel = "Brightness";
	
	private PlotRenderer plotRenderer;

    //view bounds
    private int width = 0;
    private int height = 0;

    public GraphView(Context context) {
        super(context);
        initGraphView();
    }

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGraphView();
    }

    private final void initGraphView() {
        
    	//paint axes
        axisPaint = new Paint();
        axisPaint.setAntiAlias(false);
        axisPaint.setColor(0xFFFFFFFF);
        axisPaint.setStrokeWidth(1.0f);

        //paint axis labels
        axisLabelPaint = new Paint();
        axisLabelPaint.setAntiAlias(true);
        axisLabelPaint.setColor(0xFFFFFFFF);
        axisLabelPaint.setStrokeWidth(1.0f);
        axisLabelPaint.setTextSize(axisLabelTextSize);

        // paint plot area background
        dataBgPaint = new Paint();
        dataBgPaint.setColor(0xFF555555);

        setPadding(3, 3, 3, 3);
        Log.w(TAG, "Set up the GraphView");

    }

    public void setPlotRenderer(PlotRenderer newPlotRenderer) {
    	plotRenderer = newPlotRenderer;
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        //store our dimensions
        width = w;
        height = h;

        //compute text bounds for axis labels
        axisTextHeight = axisLabelPaint.getFontMetrics().bottom -
        		axisLabelPaint.getFontMetrics().top;
        
        //compute plot area bounds
        plotLeft = width * axisPaddingLeft;
        plotRight = width * (1 - axisPaddingRight);
        plotTop = height * axisPaddingTop;
        // Reserves 2.5 text heights below the plot: one line for tick labels, one for the x title,
        // and half a line of margin. For example, h=400 with a 15 px text height gives plotBottom
        // = 380 - 37.5 = 342.5.
        plotBottom = height * (1 - axisPaddingBottom) - 2.5f * axisTextHeight;
        plotHeight = (plotBottom - plotTop);
        plotWidth = (plotRight - plotLeft);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float textwidth;
        float descent = axisLabelPaint.getFontMetrics().descent;

        // When a renderer is set, it alone paints the background, and the black fill and grey
        // rectangle are skipped.
        if (plotRenderer != null) {
        	// If we got a PlotRender registered, let it do info viz goodness here
        	plotRenderer.renderBackground(canvas, plotTop, plotBottom, plotLeft, plotRight);
        } else {
	        //clear canvase
	        canvas.drawColor(0xFF000000);
	
	        // draw plot area background
	        canvas.drawRect(plotLeft, plotTop, plotRight, plotBottom, dataBgPaint);
		}
		// Plot contents are drawn before the axes, so the axis lines stay visible above them.
		if (plotRenderer != null) {
			plotRenderer.renderPlot(canvas, plotTop, plotBottom, plotLeft, plotRight);
		}

        //draw axes lines
        canvas.drawLine(plotLeft, plotBottom, plotLeft, plotTop, axisPaint);
        canvas.drawLine(plotLeft, plotBottom, plotRight, plotBottom, axisPaint);

        //draw x axes ticks and text labels
        for (int i = 0; i < xAxisTicks.length; i++) {
            //draw tick
            canvas.drawLine(plotLeft + (xAxisTicks[i] * plotWidth), plotBottom,
                    plotLeft + (xAxisTicks[i] * plotWidth), plotBottom + 3, axisPaint);

            //draw text label
            String string = xAxisTicksLabels[i];
            if (string != "") {
	            textwidth = axisLabelPaint.measureText(string);
	            // Each label is centred on its tick and sits one text height below the axis; for
	            // example, 12:00 is centred at plotLeft + plotWidth/2.
	            canvas.drawText(string, plotLeft + (xAxisTicks[i] * plotWidth) - (textwidth / 2), plotBottom + axisTextHeight + descent, axisLabelPaint);
            }
        }

        // Draw label for x axis
        textwidth = axisLabelPaint.measureText(xLabel);
        canvas.drawText(xLabel, plotLeft + (plotWidth / 2) - (textwidth / 2), plotBottom + 2 * axisTextHeight + descent, axisLabelPaint);

        //draw y axes ticks and text labels
        for (int i = 0; i < yAxisTicks.length; i++) {
            //draw tick
            canvas.drawLine(plotLeft - 3, plotBottom - (yAxisTicks[i] * plotHeight),
                    plotLeft, plotBottom - (yAxisTicks[i] * plotHeight), axisPaint);

            //draw text label
            String string = yAxisTicksLabels[i];
            if (string != "") {
	            textwidth = axisLabelPaint.measureText(string);
	            // Right-aligns each label so that it ends one fifth of the left padding before the
	            // axis.
	            canvas.drawText(string, plotLeft - textwidth - (width*axisPaddingLeft)/5, plotBottom - (yAxisTicks[i] * plotHeight) + descent,
	                    axisLabelPaint);
            }
        }
        
        // Draw label for y axis
        Path p = new Path();
        textwidth = axisLabelPaint.measureText(yLabel);
        // The path runs from bottom to top, so the y title reads rotated upward, centred on the
        // plot's height and halfway across the left margin.
        p.moveTo(plotLeft / 2, plotTop + (plotHeight/2) + textwidth / 2);
        p.lineTo(plotLeft / 2, plotTop + (plotHeight/2) - textwidth / 2);
        canvas.drawTextOnPath(yLabel, p, 0, descent, axisLabelPaint);
        
    }


}
