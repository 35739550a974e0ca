/*
 * Shows one or two measured values as rows of square LEDs that light step by step away from a
 * centre LED, using a step width taken from ZoomLevel. onMeasure fixes the view to an aspect ratio
 * chosen by the parent's axis count. onDraw reads mCurrentValues from the parent and calls the
 * static drawLed for each LED, then labels one step width and prints the formatted values. The
 * horizontal row always shows the first value, and a vertical column for the second value is added
 * only when mNumberOfAxes is above 1.
 */
package com.galsator.application.bluemeter.measure;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;

import com.galsator.application.bluemeter.R;
import com.galsator.library.wybus.Unit;

public class ViewLed extends DisplayView {
    /**
     * Color definition
     */
    private final int mColorLed;
    private final int mColorCenterLed;
    private final int mColorLedBorder;
    private final int mColorSubLedBorder;

    /**
     * Led colors
     */
    private final Paint mPaintLedBorder;
    private final Paint mPaintLed;
    private final Paint mPaintCenterLed;
    private final Paint mPaintText;
    private final Paint mPaintSubLedBorder;

    private static final int NUMBER_OF_LEDS = 6;
    private static final int NUMBER_OF_SUB_LEDS = 1;

    public ViewLed(Context context) {
        this(context, null);
    }

    public ViewLed(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewLed(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle, 2, false);

        final TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ViewLed, 0, 0);

        try {
            // Colors come from styleable indices 1 to 3, with green, cyan and white as defaults;
            // the sub-LED border is fixed gray and cannot be themed.
            mColorLed = ta.getColor(1, Color.GREEN);
            mColorCenterLed = ta.getColor(2, Color.CYAN);
            mColorLedBorder = ta.getColor(3, Color.WHITE);
            mColorSubLedBorder = Color.GRAY;
        } finally {
            ta.recycle();
        }

        mPaintLedBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintLedBorder.setColor(mColorLedBorder);
        mPaintLed = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintLed.setColor(mColorLed);
        mPaintCenterLed = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintCenterLed.setColor(mColorCenterLed);
        mPaintText = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Text and connector lines reuse the main LED border color.
        mPaintText.setColor(mColorLedBorder);
        mPaintSubLedBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintSubLedBorder.setColor(mColorSubLedBorder);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
        int originalHeight = MeasureSpec.getSize(heightMeasureSpec);

        float aspectRatio;
        // One axis uses the 1D ratio; any other count uses the 2D ratio.
        switch (mNumberOfAxes) {
            case 1:
                aspectRatio = DisplayView.DEFAULT_ASPECT_RATIO_1D;
                break;

            default:
                aspectRatio = DisplayView.DEFAULT_ASPECT_RATIO_2D;
        }

        // Fits the largest box of that ratio, fitting the width first and then the height if the
        // derived height is too large. With a ratio of 2, a 1000 by 300 space gives 1000 by 500,
        // which is too tall, so it becomes 600 by 300.
        int newWidth = originalWidth;
        int newHeight = (int) (originalWidth / aspectRatio);

        if (newHeight > originalHeight) {
            newHeight = originalHeight;
            newWidth = (int) (originalHeight * aspectRatio);
        }

        // Both sizes are passed as EXACTLY, so the parent measurement keeps the fitted box.
        super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        float wDistance;
        float hDistance;
        float ledSize;

        // There are ten LEDs on each side of the centre, at indices 1 to 10, spaced by wDistance;
        // the outermost one sits wCenter / 11 from the edge.
        int totalNumberOfLeds = 11;

        final int w = this.getWidth();
        final int h = this.getHeight();
        final float wCenter = w / 2f;
        final float hCenter = h / 2f;

        wDistance = (wCenter) / totalNumberOfLeds;
        hDistance = (hCenter) / totalNumberOfLeds;

        // The LED size is a 23rd of the width, a little less than the w / 22 spacing, so
        // neighbouring LEDs never touch.
        ledSize = (float) w / 23;

        // The text size is w / 26 and is used for both labels.
        final float textSize = w / 13f / 2;

        // Edit mode keeps the default step width because the zoom level is not read there.
        double stepWidth = ZoomLevel.DEFAULT_STEP_WIDTH;
        if (!isInEditMode())
            stepWidth = ZoomLevel.getStepWidth();

        if (mNumberOfAxes == 1) {
        }

        for (int i = 1; i < totalNumberOfLeds; i++) {
            float offset = i * wDistance;
            // Each LED has its own threshold, half a step per index: with a step width of 1, index
            // 1 lights at 0.5 and index 10 at 5. Even indices are main LEDs with the themed border
            // and odd ones are sub-LEDs with the gray border, so main LEDs mark whole steps.
            double trigger = stepWidth * ((double) i / 2);
            boolean mainLed = (i % 2) == 0;

            // A left LED lights for values at or below minus its threshold and a right LED for
            // values at or above it; with a positive step width, a value of 0 lights none of them.
            drawLed(canvas, wCenter - offset, hCenter, ledSize, mainLed ? mPaintLedBorder : mPaintSubLedBorder, mPaintLed, mCurrentValues[0] <= -trigger);
            drawLed(canvas, wCenter + offset, hCenter, ledSize, mainLed ? mPaintLedBorder : mPaintSubLedBorder, mPaintLed, mCurrentValues[0] >= trigger);
            if (mNumberOfAxes > 1) {
                // The vertical column reuses the horizontal spacing rather than hDistance;
                // negative second values light LEDs below the centre and positive ones light LEDs
                // above it.
                drawLed(canvas, wCenter, hCenter + offset, ledSize, mainLed ? mPaintLedBorder : mPaintSubLedBorder, mPaintLed, mCurrentValues[1] <= -trigger);
                drawLed(canvas, wCenter, hCenter - offset, ledSize, mainLed ? mPaintLedBorder : mPaintSubLedBorder, mPaintLed, mCurrentValues[1] >= trigger);
            }
        }

        // The centre LED is always lit, in its own color.
        drawLed(canvas, wCenter, hCenter, ledSize, mPaintLedBorder, mPaintCenterLed, true);

        // draw steps
        mPaintText.setTextSize(textSize);
        Paint.FontMetrics fm = mPaintText.getFontMetrics();

        final String stepWidthText = String.format("\u2206 %s", Unit.formatCompactNoSign(stepWidth));
        final float textWidth = mPaintText.measureText(stepWidthText);
        // firstLed is the outermost left LED (index 10) and secondLed is the one at index 8. Their
        // thresholds differ by exactly one step width, so the label between them names that span.
        final float firstLed = wCenter - 10 * wDistance;
        final float secondLed = firstLed + 2 * wDistance;
        // The label sits below the row and is centred between the two LEDs. Subtracting half of
        // ascent plus descent puts the middle of the text on stepWidthInfoOffsetY.
        final float stepWidthInfoOffsetY = hCenter + 3 * ledSize;
        // draw connector lines
        canvas.drawLine(firstLed, hCenter + ledSize, firstLed, hCenter + 2 * ledSize, mPaintText);
        canvas.drawLine(secondLed, hCenter + ledSize, secondLed, hCenter + 2 * ledSize, mPaintText);
        // draw text
        canvas.drawText(stepWidthText, (firstLed + secondLed - textWidth) / 2, stepWidthInfoOffsetY - (fm.ascent + fm.descent) / 2, mPaintText);

        // draw numeric value
        mPaintText.setTextSize(textSize);
        fm = mPaintText.getFontMetrics();
        // The first value is left aligned at the outermost LED, with the bottom of its text one
        // text size above the row.
        canvas.drawText(Unit.format(mCurrentValues[0], mWyBusDevice), firstLed, hCenter - textSize - fm.descent, mPaintText);
        if (mNumberOfAxes > 1) {
            // Rotating 90 degrees counterclockwise about the centre lets the same coordinates
            // place the second value to the left of the lower column, reading upward. The rotation
            // is undone right after, so later drawing is unaffected.
            canvas.rotate(-90, wCenter, hCenter);
            canvas.drawText(Unit.format(mCurrentValues[1], mWyBusDevice), firstLed, hCenter - textSize - fm.descent, mPaintText);
            canvas.rotate(90, wCenter, hCenter);
        }
    }

    private static void drawLed(
            final Canvas canvas,
            final float x,
            final float y,
            final float size,
            final Paint paintBorder,
            final Paint paintCenter,
            final boolean isActive
    ) {
        // strokeWidth is a sixth of size and the stroke straddles the outline, so rectSize plus
        // half a stroke makes the border exactly size wide; the lit square has a half side of size
        // / 6. The passed paints are changed here, so their stroke width and style come from the
        // last call.
        final float strokeWidth = size / 6;
        final float rectSize = (size - strokeWidth) / 2;
        final float centerSize = 2 * size / 6 / 2;

        paintBorder.setStrokeWidth(strokeWidth);
        paintBorder.setStyle(Paint.Style.STROKE);
        paintCenter.setStrokeWidth(strokeWidth);
        paintCenter.setStyle(Paint.Style.FILL_AND_STROKE);

        // The float drawRoundRect overload needs API 21; older devices get square corners.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            canvas.drawRoundRect(x - rectSize, y - rectSize, x + rectSize, y + rectSize, rectSize / 4, rectSize / 4, paintBorder);
        } else {
            canvas.drawRect(x - rectSize, y - rectSize, x + rectSize, y + rectSize, paintBorder);
        }
        if (isActive) {
            canvas.drawRect(x - centerSize, y - centerSize, x + centerSize, y + centerSize, paintCenter);
        }
    }
}
