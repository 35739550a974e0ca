/*
 * One-axis level view that draws a glass bitmap with a bubble bitmap sliding horizontally by the X
 * motion's position, plus marking lines and a step-width label. The raw bitmaps and the aspect
 * ratio are decoded once into static fields shared by all instances. The constructor must load
 * them before onMeasure uses ASPECT_RATIO. onSizeChanged then creates per-instance scaled copies,
 * which onDraw and drawGauge draw.
 */
package com.galsator.application.bluemeter.measure;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.galsator.application.bluemeter.R;
import com.galsator.library.wybus.Unit;

public class ViewBubble extends DisplayView
{
	/**
	 * Static, so every instance shares one decoded copy of each bitmap.
	 */
	private static Bitmap RAW_BITMAP_BUBBLE = null, RAW_BITMAP_GLASS = null;
	private static float ASPECT_RATIO;

	private static final float CENTER_MARKING_WIDTH = 2.0f;
	private static final Paint CENTER_MARKING_PAINT;
	static
	{
		CENTER_MARKING_PAINT = new Paint();
		CENTER_MARKING_PAINT.setColor(Color.BLACK);
		CENTER_MARKING_PAINT.setStrokeWidth(CENTER_MARKING_WIDTH);
	}

	private static final float GAUGE_MARKING_WIDTH = 1.0f;
	private static final Paint GAUGE_MARKING_PAINT;
	static
	{
		GAUGE_MARKING_PAINT = new Paint();
		GAUGE_MARKING_PAINT.setColor(Color.BLACK);
		GAUGE_MARKING_PAINT.setStrokeWidth(GAUGE_MARKING_WIDTH);
		GAUGE_MARKING_PAINT.setAntiAlias(true);
	}

	private static final Paint PAINT_TEXT = new Paint(Paint.ANTI_ALIAS_FLAG);

	private Bitmap mBitmapBubble = null, mBitmapGlass = null;
	private int mWidth = 0;


	public ViewBubble(Context context)
	{
		this(context, null);
	}


	public ViewBubble(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}


	public ViewBubble(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle, 1, true);

		// These paints are static, so each constructor sets the shared stroke width from its own
		// density.
		CENTER_MARKING_PAINT.setStrokeWidth(CENTER_MARKING_WIDTH * getResources().getDisplayMetrics().density);
		GAUGE_MARKING_PAINT.setStrokeWidth(GAUGE_MARKING_WIDTH * getResources().getDisplayMetrics().density);

		loadBitmaps(context);
	}


	private static void loadBitmaps(Context context)
	{
		// Only the first construction decodes the bitmaps; ASPECT_RATIO is set at the same time
		// from the glass bitmap.
		if (RAW_BITMAP_BUBBLE == null)
		{
			RAW_BITMAP_BUBBLE = BitmapFactory.decodeResource(context.getResources(), R.drawable.fullscreen_bubbleview_bubble);
			RAW_BITMAP_GLASS = BitmapFactory.decodeResource(context.getResources(), R.drawable.fullscreen_bubbleview_glass);
			ASPECT_RATIO = (float) RAW_BITMAP_GLASS.getWidth() / (float) RAW_BITMAP_GLASS.getHeight();
		}
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
		int originalHeight = MeasureSpec.getSize(heightMeasureSpec);

		int width, height;

		// Make height such that 'width / height = ASPECT_RATIO'
		height = (int) (originalWidth / ASPECT_RATIO);

		// When the height derived from the width doesn't fit, the height drives instead. With
		// ratio 4 and 1000×200 offered, the height would be 250, so the result is 800×200.
		if (height > originalHeight)
		{
			// Screen too short, make width such that 'width / height = ASPECT_RATIO'
			height = originalHeight;
			width = (int)(originalHeight * ASPECT_RATIO);
		}

		else
		{
			width = originalWidth;
		}

		super.onMeasure(
				MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}


	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		resizeResources(w, h);
	}


	private void resizeResources(int w, int h)
	{
		float scaleFactor;
		// The factor scales the glass either to width w or to height h.
		if (w / h < ASPECT_RATIO)
		{
			// Screen is narrower in relation to the height than the image aspect ratio needs
			scaleFactor = (float) w / (float) RAW_BITMAP_GLASS.getWidth();
		}

		else
		{
			scaleFactor = (float) h / (float) RAW_BITMAP_GLASS.getHeight();
		}

		// Scale bubble and glass to new screen dimensions
		mBitmapBubble = Bitmap.createScaledBitmap(RAW_BITMAP_BUBBLE,
				(int) (RAW_BITMAP_BUBBLE.getWidth() * scaleFactor),
				(int) (RAW_BITMAP_BUBBLE.getHeight() * scaleFactor), true);

		// Both bitmaps use the same factor, so the bubble keeps its size relative to the glass.
		mBitmapGlass = Bitmap.createScaledBitmap(RAW_BITMAP_GLASS,
				(int) (RAW_BITMAP_GLASS.getWidth() * scaleFactor),
				(int) (RAW_BITMAP_GLASS.getHeight() * scaleFactor), true);

		// Cache this width as it is used often
		mWidth = mBitmapGlass.getWidth();
	}


	@Override
	protected void onDraw(Canvas canvas)
	{
		if (isInEditMode())
		{
			// In the preview the offset term is multiplied by 0, which centres the bubble.
			canvas.drawBitmap(mBitmapGlass,
					(getWidth() - mBitmapGlass.getWidth()) / 2,
					(getHeight() - mBitmapGlass.getHeight()) / 2, null);

			canvas.drawBitmap(mBitmapBubble,
					(getWidth() - mBitmapBubble.getWidth()) / 2 + (mWidth - mBitmapBubble.getWidth()) * 0 / 2,
					(getHeight() - mBitmapBubble.getHeight()) / 2, null);
		}

		else
		{
			float bubblePosition = mBubbleMotions[AXIS_X].getPosition();

			// The scaled bitmaps stay null until onSizeChanged has run.
			if (mBitmapBubble != null)
			{
				canvas.drawBitmap(mBitmapGlass,
						(getWidth() - mBitmapGlass.getWidth()) / 2,
						(getHeight() - mBitmapGlass.getHeight()) / 2, null);

				// The bubble's x is its centred spot plus (glass − bubble)·position/2. With a
				// glass of 800 and a bubble of 100, position 1 shifts it 350 px, so its right edge
				// meets the glass's right edge.
				canvas.drawBitmap(mBitmapBubble,
						(getWidth() - mBitmapBubble.getWidth()) / 2 + (mWidth - mBitmapBubble.getWidth()) * bubblePosition / 2,
						(getHeight() - mBitmapBubble.getHeight()) / 2, null);
			}

			drawGauge(canvas);

			int dividerCount = ZoomLevel.DEFAULT_DIVIDER_COUNT;
			double zoomStepWidth = ZoomLevel.DEFAULT_STEP_WIDTH;

			if (!isInEditMode())
			{
				dividerCount = ZoomLevel.getDividerCount();
				zoomStepWidth = ZoomLevel.getStepWidth();
			}

			// With width 800, bubble 100 and n = 4, the distance is 87 (integer division). The
			// label centre is then 400 − 2.5·87 − 50 = 132.5.
			float dividerDistance = (getWidth() - mBitmapBubble.getWidth()) / (dividerCount * 2);
			float centerX = getWidth() / 2;
			float scaleCenterX = centerX - ((float) dividerCount - 1.5f) * dividerDistance - mBitmapBubble.getWidth() / 2;
			String stepWidthText = String.format("∆ %s", Unit.formatCompactNoSign(zoomStepWidth));
			// The text is an eighth of the view height and sits an eighth above the bottom.
			PAINT_TEXT.setTextSize(getHeight() / 8);
			float textWidth = PAINT_TEXT.measureText(stepWidthText);

			canvas.drawText(
					stepWidthText,
					scaleCenterX - textWidth / 2,
					getHeight() - getHeight() / 8, PAINT_TEXT);
		}
	}


	private void drawGauge(Canvas canvas)
	{
		// Marking lines run from the glass top to the vertical middle.
		float yStart = (getHeight() - mBitmapGlass.getHeight()) / 2;
		float yStop = getHeight() / 2;
		float x;

		// The two centre markings sit at the left and right edges of a centred bubble.
		x = (getWidth() - mBitmapBubble.getWidth()) / 2;
		canvas.drawLine(x, yStart, x, yStop, CENTER_MARKING_PAINT);

		x = (getWidth() + mBitmapBubble.getWidth()) / 2;
		canvas.drawLine(x, yStart, x, yStop, CENTER_MARKING_PAINT);

		for (int i = 0; i < ZoomLevel.getDividerCount(); i++)
		{
			// Each side steps outward by (glass − bubble)/(2n) from its centre marking, so at i =
			// 0 the gauge line coincides with it.
			x = (getWidth() + mBitmapBubble.getWidth()) / 2 + (mWidth - mBitmapBubble.getWidth()) / (ZoomLevel.getDividerCount() * 2) * i;
			canvas.drawLine(x, yStart, x, yStop, GAUGE_MARKING_PAINT);

			x = (getWidth() - mBitmapBubble.getWidth()) / 2 - (mWidth - mBitmapBubble.getWidth()) / (ZoomLevel.getDividerCount() * 2) * i;
			canvas.drawLine(x, yStart, x, yStop, GAUGE_MARKING_PAINT);
		}
	}
}
