/*
 * Draws a single-value horizontal gauge: a rounded white box kept at a fixed aspect ratio, divider
 * lines from ZoomLevel, a red needle placed by the parent's first BubbleMotion, and a step width
 * label. onMeasure fits the box and records in mBorderLeftRight whether the height was the limit,
 * and onDraw uses that to rebuild the box size. The paints are static and shared by every
 * instance, and the constructor rescales their stroke widths by screen density.
 */
package com.galsator.application.bluemeter.measure;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.galsator.library.wybus.Unit;

public class ViewNeedle extends DisplayView {

    /**
     * These are shared by all instances: constructors overwrite the stroke widths and onDraw moves
     * RECT_NEEDLE, so a change made for one view affects every ViewNeedle.
     */
    private static final Paint PAINT_BACKGROUND;
    private static final float GAUGE_WIDTH;
    private static final Paint PAINT_GAUGE;
    private static final Paint PAINT_GAUGE_CENTER;
    private static final float NEEDLE_WIDTH;
    private static final Paint PAINT_NEEDLE;
    private static final Paint PAINT_TEXT;
    private static final float RECT_WIDTH;
    private static final RectF RECT_NEEDLE;


    private boolean mBorderLeftRight = false;
    private RectF mRect;

    static {
        PAINT_BACKGROUND = new Paint();
        PAINT_BACKGROUND.setColor(Color.WHITE);
        PAINT_BACKGROUND.setStrokeWidth(0);
        PAINT_BACKGROUND.setStyle(Paint.Style.FILL);
        PAINT_BACKGROUND.setAntiAlias(true);

        GAUGE_WIDTH = 1.0f;
        PAINT_GAUGE = new Paint();
        PAINT_GAUGE.setColor(Color.BLACK);
        PAINT_GAUGE.setStrokeWidth(GAUGE_WIDTH);
        PAINT_GAUGE.setAntiAlias(true);
        PAINT_GAUGE_CENTER = new Paint();
        PAINT_GAUGE_CENTER.setColor(Color.BLACK);
        PAINT_GAUGE_CENTER.setStrokeWidth(GAUGE_WIDTH);
        PAINT_GAUGE_CENTER.setAntiAlias(true);

        NEEDLE_WIDTH = 2.0f;
        PAINT_NEEDLE = new Paint();
        PAINT_NEEDLE.setColor(Color.RED);
        PAINT_NEEDLE.setStrokeWidth(NEEDLE_WIDTH);
        PAINT_NEEDLE.setStyle(Paint.Style.FILL_AND_STROKE);
        PAINT_NEEDLE.setAntiAlias(true);
        PAINT_NEEDLE.setFlags(Paint.ANTI_ALIAS_FLAG);

        PAINT_TEXT = new Paint(Paint.ANTI_ALIAS_FLAG);

        // The needle end caps are squares of side 2 * RECT_WIDTH, 8 pixels, centred on the origin
        // until onDraw moves them.
        RECT_WIDTH = NEEDLE_WIDTH * 2;
        RECT_NEEDLE = new RectF(-RECT_WIDTH, -RECT_WIDTH, RECT_WIDTH, RECT_WIDTH);
    }

    public ViewNeedle(Context context) {
        this(context, null);
    }

    public ViewNeedle(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewNeedle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle, 1, true);

        // Set DisplayMetrics
        PAINT_GAUGE.setStrokeWidth(GAUGE_WIDTH * this.getResources().getDisplayMetrics().density);
        // The base widths in pixels are multiplied by density, so on a density 2 screen the gauge
        // lines are 2 pixels wide and the needle 4 pixels wide.
        PAINT_GAUGE_CENTER.setStrokeWidth(GAUGE_WIDTH * this.getResources().getDisplayMetrics().density);
        PAINT_NEEDLE.setStrokeWidth(NEEDLE_WIDTH * this.getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        //Get the width measurement
        int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Get the height measurement
        int originalHeight = MeasureSpec.getSize(heightMeasureSpec);

        int requestedHeight = (int) (originalWidth / DisplayView.DEFAULT_ASPECT_RATIO_1D);
        int finalWidth, finalHeight;

        // If the width-based height does not fit, the height becomes the limit and the width
        // shrinks to keep the ratio; mBorderLeftRight records this for onDraw.
        if (requestedHeight > originalHeight) {
            finalHeight = originalHeight;
            finalWidth = (int) (originalHeight * DisplayView.DEFAULT_ASPECT_RATIO_1D);
            mBorderLeftRight = true;
        } else {
            finalWidth = originalWidth;
            finalHeight = requestedHeight;
            mBorderLeftRight = false;
        }

        // Must call this to store the dimensions of this View
        super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        float height, width;

        // Rebuilds the ratio box from the limiting side, truncated to whole pixels, so it can be
        // centred in the view.
        if (mBorderLeftRight) {
            height = this.getHeight();
            width = (int) (DisplayView.DEFAULT_ASPECT_RATIO_1D * height);
        } else {
            width = this.getWidth();
            height = (int) (width / DisplayView.DEFAULT_ASPECT_RATIO_1D);
        }
        float centerX = width / 2f;

        mRect = new RectF((this.getWidth() - width) / 2, (this.getHeight() - height) / 2, (this.getWidth() + width) / 2, (this.getHeight() + height) / 2);
        // The corner radius is an eighth of the box height.
        final float rectRadius = mRect.height() / 8;
        canvas.drawRoundRect(mRect, rectRadius, rectRadius, PAINT_BACKGROUND);

        if (!isInEditMode()) {
            // The dividers span the middle 75 percent of the box height.
            float yStart = (float) (this.getHeight() - (height * 0.75)) / 2;
            float yStop = (float) (this.getHeight() + (height * 0.75)) / 2;
            int numberOfDivider = ZoomLevel.DEFAULT_DIVIDER_COUNT;
            double stepWidth = ZoomLevel.DEFAULT_STEP_WIDTH;

            if (!isInEditMode()) {
                // Use current zoom level
                numberOfDivider = ZoomLevel.getDividerCount();
                stepWidth = ZoomLevel.getStepWidth();
            }

            // Half the width is split into numberOfDivider parts, and the loop draws n - 1 pairs,
            // so no divider falls on the box edge. Example: width 500 and 5 dividers give a
            // spacing of 50, with lines at 50, 100, 150 and 200 on each side of the centre.
            float dividerDistance = width / (numberOfDivider * 2);

            // Draw gauge dividers
            for (int i = 1; i < numberOfDivider; i++) {
                float offset = i * dividerDistance;
                canvas.drawLine(centerX + offset, yStart, centerX + offset, yStop, PAINT_GAUGE);
                canvas.drawLine(centerX - offset, yStart, centerX - offset, yStop, PAINT_GAUGE);
            }

            // Draw center gauge line
            canvas.drawLine(this.getWidth() / 2, 0, this.getWidth() / 2, this.getHeight(), PAINT_GAUGE_CENTER);

            // Draw needle position
            float needleX = (this.getWidth() + (mBubbleMotions[0].getPosition() * width)) / 2;
            // needleX maps bubble position 0 to the centre and -1 or 1 to the box edges when the
            // box fills the width; a view width of 500 and a position of 0.5 give 375. The line
            // spans the full box height.
            canvas.drawLine(needleX, (this.getHeight() - height) / 2, needleX, (this.getHeight() + height) / 2, PAINT_NEEDLE);

            // Draw Rect above and below the needle
            RECT_NEEDLE.offsetTo(needleX - RECT_WIDTH, 0);
            // The shared end cap is moved to the top edge and drawn, then moved so it ends flush
            // with the bottom edge of the view.
            canvas.drawRect(RECT_NEEDLE, PAINT_NEEDLE);
            RECT_NEEDLE.offsetTo(needleX - RECT_WIDTH, this.getHeight() - 2 * RECT_WIDTH);
            canvas.drawRect(RECT_NEEDLE, PAINT_NEEDLE);

            // Draw step width text
            float scaleCenterX = centerX - (numberOfDivider - 1.5f) * dividerDistance;
            // scaleCenterX lies halfway between the outermost left divider and its neighbour, n -
            // 1.5 spacings from the centre; with 5 dividers that is 3.5 spacings. The label is
            // centred there and gives the step width per divider.
            final String stepText = String.format("\u2206 %s", Unit.formatCompactNoSign(stepWidth));
            // The text size is an eighth of the box height, and the baseline sits at seven eighths
            // of that height, measured from the view top.
            PAINT_TEXT.setTextSize(height / 8);
            float textWidth = PAINT_TEXT.measureText(stepText);
            canvas.drawText(stepText, scaleCenterX - textWidth / 2, height - height / 8, PAINT_TEXT);
        }
    }
}
