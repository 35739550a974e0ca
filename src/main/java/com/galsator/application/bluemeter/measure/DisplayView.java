/*
 * Abstract base for views that show one or more axis readings. The constructor fixes the axis
 * count, allocates one stored value per axis and, when bubble motion is requested, one
 * BubbleMotion per axis. setValues either hands each value to its motion or posts a redraw itself,
 * and start and stop drive the motions. Subclasses draw from mBubbleMotions and mWyBusDevice.
 * Pinch gestures update a clamped scale factor.
 */
package com.galsator.application.bluemeter.measure;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.galsator.application.bluemeter.R;
import com.galsator.library.wybus.devices.WyBusDevice;

public abstract class DisplayView extends View
{
	protected static final int AXIS_X = 0;
	protected static final int AXIS_Y = 1;
	protected static final int AXIS_Z = 2;

	protected static float DEFAULT_ASPECT_RATIO_1D = 5.6923075f;
	protected static float DEFAULT_ASPECT_RATIO_2D = 1.0f;

	protected final int mNumberOfAxes;
	protected final boolean mUsesBubbleMotion;
	protected final double[] mCurrentValues;
	protected final BubbleMotion[] mBubbleMotions;
	protected WyBusDevice mWyBusDevice;

	private float mScaleFactor = 1.0f;
	private ScaleGestureDetector mScaleGestureDetector;

	public DisplayView(Context context)
	{
		this(context, null);
	}

	public DisplayView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public DisplayView(Context context, AttributeSet attrs, int defStyle)
	{
		// With zero axes and no bubble motion, the arrays stay empty unless the layout attribute
		// read below sets a count.
		this(context, attrs, defStyle, 0, false);
	}

	public DisplayView(Context context, AttributeSet attrs, int defStyle,
					   int numberOfAxes, boolean usesBubbleMotion)
	{
		super(context, attrs, defStyle);

		TypedArray ta = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.DisplayView, 0, 0);
		try
		{
			mUsesBubbleMotion = usesBubbleMotion;

			// Styled attribute index 0 overrides the count the subclass passes in; the count
			// passed in is only the fallback.
			mNumberOfAxes = ta.getInt(0, numberOfAxes);
		}
		finally
		{
			ta.recycle();
		}

		mCurrentValues = new double[mNumberOfAxes];

		// mBubbleMotions stays null without bubble motion, which is why start and stop test it
		// before looping.
		if (mUsesBubbleMotion)
		{
			mBubbleMotions = new BubbleMotion[mNumberOfAxes];

			for (int i = 0; i < mNumberOfAxes; ++i)
				mBubbleMotions[i] = new BubbleMotion(this);
		}
		else
			mBubbleMotions = null;

		mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleListener());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		mScaleGestureDetector.onTouchEvent(event);
		// Returning false leaves the event unconsumed, so the scale detector only observes it.
		return false;
	}

	public void setWyBusDevice(WyBusDevice wyBusDevice)
	{
		mWyBusDevice = wyBusDevice;
	}

	/**
	 * Sets the values of this {@link DisplayView}.
	 * @param values an array with exact length of {@link #mNumberOfAxes}.
	 */
	public void setValues(double... values)
	{
		// Arrays of any other length are ignored without error.
		if (values.length == mNumberOfAxes)
		{
			boolean requiresInvalidation = false;

			for (int i = 0; i < mNumberOfAxes; ++i)
			{
				// The flag is OR-accumulated, so it stays true for the remaining axes once one
				// differs. With current (1,3) and new (1,2), it becomes true at i=1.
				requiresInvalidation |= mCurrentValues[i] != values[i];
				mCurrentValues[i] = values[i];

				// In bubble mode no redraw is posted here; each motion object receives its target
				// instead.
				if (mUsesBubbleMotion)
					mBubbleMotions[i].setTargetPosition(values[i]);
				else
					if (requiresInvalidation)
						postInvalidate();
			}
		}
	}

	public void start()
	{
		if (mBubbleMotions != null && mBubbleMotions.length > 0)
			for (BubbleMotion motion : mBubbleMotions)
				motion.start();

		// A redraw is posted even when there are no motions to start.
		postInvalidate();
	}

	public void stop()
	{
		if (mBubbleMotions != null && mBubbleMotions.length > 0)
			for (BubbleMotion motion : mBubbleMotions)
				motion.stop();
	}

	public void notifyDisplayUnitChanged()
	{
		postInvalidate();
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
	{
		@Override
		public boolean onScale(ScaleGestureDetector detector)
		{
			mScaleFactor *= detector.getScaleFactor();
			// Keeps the cumulative factor within 0.1 to 5. For example, 4 × 1.5 = 6 is clamped to
			// 5.
			mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 5.0f));
			invalidate();

			return true;
		}
	}
}
