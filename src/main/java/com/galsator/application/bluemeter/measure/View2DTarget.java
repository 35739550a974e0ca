/*
 * Square two-axis target view. It draws concentric gauge rings, a crosshair and a bubble placed
 * from the X and Y BubbleMotion positions, with ovals and ticks showing each axis projection. It
 * also draws text for the magnitude (theta) and direction (phi) and a zoom-step indicator. The
 * constructor reads two colours and builds the paints, onMeasure forces a square and derives the
 * radius, and onDraw passes everything to the static draw2DTarget. ZoomLevel supplies the ring
 * count and step width; edit mode uses its defaults.
 */
package com.galsator.application.bluemeter.measure;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.galsator.application.bluemeter.R;
import com.galsator.library.wybus.Unit;
import com.galsator.library.wybus.devices.WyBusDevice;

public class View2DTarget extends DisplayView
{
	private final Paint mPaintBubble;
	private final Paint mPaintOval;
	private final Paint mPaintAccurate;
	private final Paint mPaintGauge;
	private final Paint mPaintText;
	private float mRadiusMax;

	public View2DTarget(Context context)
	{
		this(context, null);
	}

	public View2DTarget(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public View2DTarget(Context context, AttributeSet attrs, int defStyle)
	{
		// Requests two axes with bubble motion, so onDraw can read the X and Y motions.
		super(context, attrs, defStyle, 2, true);

		int colorBubble, colorOval;

		// Load attributes
		TypedArray ta = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.View2DTarget, 0, 0);

		try
		{
			// Indices 0 and 1 of the View2DTarget styleable give the bubble and oval colours, with
			// hard-coded fallbacks.
			colorBubble = ta.getColor(0,
					0xFFFF0000);
			colorOval = ta.getColor(1,
					0xFFFFFF00);
		}
		finally
		{
			ta.recycle();
		}

		mPaintBubble = new Paint();
		mPaintBubble.setColor(colorBubble);
		mPaintBubble.setStyle(Paint.Style.FILL);
		mPaintBubble.setAntiAlias(true);
		// Alpha is set after the colour, so it overrides the alpha of the loaded colour and leaves
		// the bubble slightly translucent (205 of 255).
		mPaintBubble.setAlpha(205);
		mPaintBubble.setStrokeWidth(0);

		mPaintOval = new Paint();
		mPaintOval.setColor(colorOval);
		mPaintOval.setStyle(Paint.Style.FILL);
		mPaintOval.setAntiAlias(true);
		mPaintOval.setAlpha(205);
		mPaintOval.setStrokeWidth(0);

		mPaintAccurate = new Paint();
		mPaintAccurate.setColor(Color.BLACK);
		mPaintAccurate.setAntiAlias(true);
		mPaintAccurate.setStrokeWidth(1);

		mPaintGauge = new Paint();
		mPaintGauge.setColor(Color.WHITE);
		mPaintGauge.setAntiAlias(true);
		// One density-independent pixel converted to pixels. On a density of 3 this gives a 3 px
		// stroke.
		mPaintGauge.setStrokeWidth(1f * getResources().getDisplayMetrics().density);
		mPaintGauge.setStyle(Paint.Style.STROKE);

		mPaintText = new Paint();
		mPaintText.setColor(Color.WHITE);
		mPaintText.setAntiAlias(true);
		mPaintText.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaintText.setAlpha(205);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
		int originalHeight = MeasureSpec.getSize(heightMeasureSpec);

		// Uses the smaller offered side, so 1080×1500 becomes a 1080×1080 square.
		int diameter = Math.min(originalWidth, originalHeight);

		super.onMeasure(
				MeasureSpec.makeMeasureSpec(diameter, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(diameter, MeasureSpec.EXACTLY));

		// Subtracts the stroke width so the outermost ring stays inside the view. For a diameter
		// of 1080 at density 3, the radius is 540 − 3 = 537.
		mRadiusMax = (float) diameter / 2.0f - mPaintGauge.getStrokeWidth();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		draw2DTarget(getContext(), canvas, new PointF(getWidth() / 2, getHeight() / 2), mRadiusMax,
				mBubbleMotions[AXIS_X], mBubbleMotions[AXIS_Y], mWyBusDevice,
				mPaintBubble, mPaintOval, mPaintAccurate, mPaintGauge, mPaintText, isInEditMode());
	}

	/**
	 * Static and driven only by its parameters, so any canvas and centre can be drawn with the
	 * caller's paints.
	 */
	public static void draw2DTarget(Context context, Canvas canvas, PointF center, float radiusMax,
									BubbleMotion bubbleMotionX, BubbleMotion bubbleMotionY, WyBusDevice wyBusDevice,
									Paint paintBubble, Paint paintOval, Paint paintAccurate, Paint paintGauge, Paint paintText,
									boolean isInEditMode)
	{
		// The X oval is narrow and tall (radius/10 by radius/5); the Y oval is the same shape
		// rotated.
		RectF dimensionOvalX = new RectF(0, 0, radiusMax / 10.0f, radiusMax / 5.0f);
		RectF dimensionOvalY = new RectF(0, 0, radiusMax / 5.0f, radiusMax / 10.0f);

		PointF bubbleCenter;
		double theta = 0;
		double phi = 0;
		int zoomLevelDividerCount = ZoomLevel.DEFAULT_DIVIDER_COUNT;
		double zoomLevelStepWidth = ZoomLevel.DEFAULT_STEP_WIDTH;

		// Outside edit mode, the state comes from the motions and ZoomLevel. In the layout preview
		// the bubble stays centred and default zoom values are used.
		if (!isInEditMode)
		{
			// A position is scaled by radiusMax, so position 1 reaches the outer ring. Y is
			// subtracted because canvas y grows downward.
			bubbleCenter = new PointF(
					center.x + (float) (bubbleMotionX.getPosition() * radiusMax),
					center.y - (float) (bubbleMotionY.getPosition() * radiusMax));

			// Euclidean magnitude of the two interpolated values; for example, 3 and 4 give 5.
			theta = Math.sqrt(
					Math.pow(bubbleMotionX.getInterpolatedValue(), 2)
					+
					Math.pow(bubbleMotionY.getInterpolatedValue(), 2));

			// atan2(x, −y) in degrees gives 0 when X is zero and Y is negative, 90 when X is
			// positive and Y is zero, within −180 to 180.
			phi = Math.toDegrees(
					Math.atan2(bubbleMotionX.getInterpolatedValue(), -bubbleMotionY.getInterpolatedValue()));

			zoomLevelDividerCount = ZoomLevel.getDividerCount();
			zoomLevelStepWidth = ZoomLevel.getStepWidth();
		}

		else
			bubbleCenter = new PointF(center.x, center.y);

		// Bubble
		canvas.drawCircle(
				bubbleCenter.x, bubbleCenter.y,
				radiusMax / zoomLevelDividerCount, paintBubble);

		// Oval
		dimensionOvalX.offsetTo(
				bubbleCenter.x - (dimensionOvalX.width() / 2),
				center.y - (dimensionOvalX.height() / 2));

		// The X oval follows the bubble horizontally but stays on the horizontal axis; the Y oval
		// stays on the vertical axis at the bubble's height.
		canvas.drawOval(dimensionOvalX, paintOval);

		dimensionOvalY.offsetTo(
				center.x - (dimensionOvalY.width() / 2),
				bubbleCenter.y - (dimensionOvalY.height() / 2));

		canvas.drawOval(dimensionOvalY, paintOval);

		// Gauge
		for (int i = 0; i < zoomLevelDividerCount; ++i)
		{
			// Ring i sits at (i+1)/n of the radius. With n = 4 and radius 400, the rings are at
			// 100, 200, 300 and 400. The bubble radius equals one ring spacing.
			float r = ((float) (i + 1) * radiusMax / (float) zoomLevelDividerCount);
			canvas.drawCircle(
					center.x, center.y,
					r, paintGauge);
		}

		canvas.drawLine(center.x - radiusMax, center.y, center.x + radiusMax, center.y, paintGauge);
		canvas.drawLine(center.x, center.y - radiusMax, center.x, center.y + radiusMax, paintGauge);

		// Text for angles
		paintText.setTextSize(radiusMax / 10.0f);
		// Theta goes through Unit.formatCompact with the device; phi is passed straight to its
		// format string.
		canvas.drawText(String.format(context.getString(R.string.view_2d_theta), Unit.formatCompact(theta, wyBusDevice)),
				0, paintText.getTextSize(), paintText);
		canvas.drawText(String.format(context.getString(R.string.view_2d_phi), phi),
				0, paintText.getTextSize() * 2, paintText);

		// Accurate
		float exactLineLength = radiusMax / (zoomLevelDividerCount * 4);

		// Tick half-length is radius/(4n); 400/(4·4) = 25, so each tick spans 50 px. Two ticks
		// mark the bubble's projection on each axis, and two more cross at its centre.
		canvas.drawLine(
				bubbleCenter.x, center.y - exactLineLength,
				bubbleCenter.x, center.y + exactLineLength, paintAccurate);

		canvas.drawLine(
				center.x - exactLineLength, bubbleCenter.y,
				center.x + exactLineLength, bubbleCenter.y, paintAccurate);

		canvas.drawLine(
				bubbleCenter.x - exactLineLength, bubbleCenter.y,
				bubbleCenter.x + exactLineLength, bubbleCenter.y, paintAccurate);

		canvas.drawLine(
				bubbleCenter.x, bubbleCenter.y - exactLineLength,
				bubbleCenter.x, bubbleCenter.y + exactLineLength, paintAccurate);

		// Delta for zoom level
		PointF deltaInfoStart = getPointOnCircle(center, (zoomLevelDividerCount - 1) * radiusMax / zoomLevelDividerCount, Math.toRadians(240));
		// The indicator runs along the 240° direction, down and to the left, from the
		// second-to-last ring to the outer ring, so its length is exactly one step.
		PointF deltaInfoStop = getPointOnCircle(center, radiusMax, Math.toRadians(240));

		canvas.drawLine(deltaInfoStart.x, deltaInfoStart.y, deltaInfoStop.x, deltaInfoStop.y, paintGauge);
		// The leader line runs to the left edge, where the step-width label sits just above it.
		canvas.drawLine(deltaInfoStop.x, deltaInfoStop.y, 0, deltaInfoStop.y, paintGauge);
		canvas.drawCircle(deltaInfoStart.x, deltaInfoStart.y, radiusMax / zoomLevelDividerCount / 8.0f, paintText);
		canvas.drawCircle(deltaInfoStop.x, deltaInfoStop.y, radiusMax / zoomLevelDividerCount / 8.0f, paintText);

		// The alignment is set explicitly because the paint belongs to the caller and may carry
		// another alignment.
		paintText.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(String.format("∆ %s", Unit.formatCompactNoSign(zoomLevelStepWidth)),
				0, deltaInfoStop.y - 1, paintText);
	}

	private static PointF getPointOnCircle(PointF center, float radius, double angle)
	{
		// Sine is subtracted because canvas y points down, so angles increase counter-clockwise on
		// screen.
		return new PointF(center.x + (float) Math.cos(angle) * radius, center.y - (float) Math.sin(angle) * radius);
	}
}
