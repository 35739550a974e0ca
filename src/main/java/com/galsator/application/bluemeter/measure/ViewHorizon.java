/*
 * Draws an attitude display that shows either a tilted sky and ground horizon with HUD scale lines
 * or, at steep inclination, a two-axis target view. setValues sends the first three values into
 * four BubbleMotion objects: one for a rotation angle derived with atan2, one for inclination, and
 * two for target X and Y. mInclinationAxis chooses which value plays which role. onDraw reads the
 * interpolated inclination, switches mInclinationMode with hysteresis and then calls drawHorizon
 * or drawTarget. start and stop forward to the parent and to all four bubbles.
 */
package com.galsator.application.bluemeter.measure;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;

import com.galsator.application.bluemeter.R;

/**
 * HUD style rotational horizon
 */
public class ViewHorizon extends DisplayView {

    /**
     * Number of HUD bands per half height; the drawing loop runs from 1 up to below this count, so
     * four lines are drawn above the centre and four below.
     */
    private static final int HUD_DIVIDER_COUNT = 5;

    /**
     * Current drawing mode
     */
    private int mInclinationMode = INCLINATION_MODE_HORIZON;
    /**
     * The mode values are switched only in onDraw. HORIZON moves to a target mode beyond the tilt
     * angle plus the hysteresis, and a target mode returns to HORIZON only inside the tilt angle
     * minus the hysteresis.
     */
    private static final int INCLINATION_MODE_HORIZON = 0;
    private static final int INCLINATION_MODE_TARGET_GROUND = 1;
    private static final int INCLINATION_MODE_TARGET_SKY = 2;

    /**
     * Horizon will be tilted as target when spent for this angle
     */
    private static final double ROTATION_TILT_ANGLE = Math.PI / 4.0;

    /**
     * Horizon will be tilted as target when spent for this angle
     */
    private static final double INCLINATION_TILT_ANGLE = Math.PI * (60.0 / 180.0);

    /**
     * Hysteresis angle, to avoid continuous jitter at the critical angle. Horizon and Target will be displayed again if the device
     * is in this angle sector measured from the rotation plane (horizontal)
     */
    private static final double TILT_HYSTERESIS_ANGLE = Math.PI * (5.0 / 180.0);

    /**
     * Rotation bubble motion
     */
    private BubbleMotion mRotationBubble;

    /**
     * Inclination bubble motion
     */
    private BubbleMotion mInclinationBubble;

    /**
     * TargetBubble horizontal and vertical target motion
     */
    private BubbleMotion mTargetBubbleX;
    private BubbleMotion mTargetBubbleY;


    /**
     * Selects which of the values is the inclination in setValues; the other two feed the rotation
     * angle and the target bubbles. Only 0, 1 and 2 are handled, and this class never changes it
     * from 1.
     */
    private int mInclinationAxis = 1;

    /**
     * Colors are read from the ViewHorizon styleable at indices 0, 1 and 2, with cyan, light gray
     * and black as defaults. Sky and ground are also used directly with drawColor, not only
     * through their paints.
     */
    private final int mColorSky;
    private final int mColorGround;
    private final int mColorHud;

    private final Paint mPaintSky;
    private final Paint mPaintGround;
    private final Paint mPaintHud;

    /**
     * These five paints are passed unchanged to View2DTarget.draw2DTarget in the target modes; the
     * horizon drawing uses only the ground and HUD paints.
     */
    private final Paint mPaintBubble;
    private final Paint mPaintOval;
    private final Paint mPaintAccurate;
    private final Paint mPaintGauge;
    private final Paint mPaintText;


    /**
     * Reads the colors from the theme, builds every paint and then creates the four bubbles; only
     * the target Y bubble is given this view, the others get null.
     */
    public ViewHorizon(final Context context, final AttributeSet attrs, final int defStyle) {
        // parent members must be initialized first
        super(context, attrs, defStyle, 3, false);

        final TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ViewHorizon, 0, 0);
        // recycle sits in finally, so the TypedArray is released even if reading a color throws; a
        // throw here still aborts construction, since the final fields stay unassigned.
        try {
            mColorSky = ta.getColor(0, Color.CYAN);
            mColorGround = ta.getColor(1, Color.LTGRAY);
            mColorHud = ta.getColor(2, Color.BLACK);

            mPaintSky = new Paint();
            mPaintSky.setColor(mColorSky);
            mPaintSky.setStyle(Paint.Style.FILL);

            mPaintGround = new Paint();
            mPaintGround.setColor(mColorGround);
            mPaintGround.setStyle(Paint.Style.FILL);

            mPaintHud = new Paint();
            mPaintHud.setColor(mColorHud);
            mPaintHud.setStyle(Paint.Style.STROKE);
            mPaintHud.setStrokeWidth(2f);

            mPaintBubble = new Paint();
            mPaintBubble.setColor(Color.RED);
            mPaintBubble.setStyle(Paint.Style.FILL);
            mPaintBubble.setAntiAlias(true);
            // Alpha 205 of 255 leaves the bubble about 80 percent opaque, so what lies behind it
            // stays visible.
            mPaintBubble.setAlpha(205);
            mPaintBubble.setStrokeWidth(0);

            mPaintOval = new Paint();
            mPaintOval.setColor(Color.YELLOW);
            mPaintOval.setStyle(Paint.Style.FILL);
            mPaintOval.setAntiAlias(true);
            mPaintOval.setAlpha(205);
            mPaintOval.setStrokeWidth(0);

            mPaintAccurate = new Paint();
            mPaintAccurate.setColor(Color.BLACK);
            mPaintAccurate.setAntiAlias(true);
            mPaintAccurate.setStrokeWidth(1);

            mPaintGauge = new Paint();
            mPaintGauge.setColor(Color.BLACK);
            mPaintGauge.setAntiAlias(true);
            // The stroke width is one density-independent pixel: 1 pixel on a density 1 screen, 3
            // pixels on a density 3 screen.
            mPaintGauge.setStrokeWidth(this.getResources().getDisplayMetrics().density * 1.0f);
            mPaintGauge.setStyle(Paint.Style.STROKE);

            mPaintText = new Paint();
            mPaintText.setColor(Color.BLACK);
            mPaintText.setAntiAlias(true);
            mPaintText.setStyle(Paint.Style.FILL_AND_STROKE);
            mPaintText.setAlpha(205);

        } finally {
            ta.recycle();
        }

        // The bubbles are built in the constructor, so they exist before start, stop, setValues or
        // onDraw use them.
        mInclinationBubble = new BubbleMotion(null);
        mRotationBubble = new BubbleMotion(null);
        mTargetBubbleX = new BubbleMotion(null);
        mTargetBubbleY = new BubbleMotion(this);
    }


    /**
     * Both shorter constructors chain to the three-argument one with null attributes and style 0,
     * so all setup happens in one place.
     */
    public ViewHorizon(final Context context) {
        this(context, null);
    }

    public ViewHorizon(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public void start() {
        // The parent is started first and then each bubble, so interpolation runs in all four;
        // stop keeps the same order.
        super.start();
        mRotationBubble.start();
        mInclinationBubble.start();
        mTargetBubbleX.start();
        mTargetBubbleY.start();
    }

    @Override
    public void stop() {
        super.stop();
        mRotationBubble.stop();
        mInclinationBubble.stop();
        mTargetBubbleX.stop();
        mTargetBubbleY.stop();
    }

    @Override
    public void setValues(final double... values) {
        // The parent gets the raw values first. Every case below reads indices up to 2, so at
        // least three values are needed.
        super.setValues(values);

        double rotationTarget;
        // Each case takes one value as the inclination and combines the other two with atan2 into
        // a rotation angle. With the current axis 1, values 1, 0, 1 give atan2(1, 1) = pi / 4,
        // inclination 0, target X 1 and target Y -1. An axis outside 0 to 2 leaves every bubble
        // unchanged.
        switch (mInclinationAxis) {
            case 0:
                rotationTarget = Math.atan2(values[1], values[2]);
                mRotationBubble.setTargetPosition(rotationTarget);

                mInclinationBubble.setTargetPosition(values[0]);
                mTargetBubbleX.setTargetPosition(-values[1]);
                mTargetBubbleY.setTargetPosition(-values[2]);

                break;

            case 1:
                rotationTarget = Math.atan2(values[0], values[2]);
                mRotationBubble.setTargetPosition(rotationTarget);

                mInclinationBubble.setTargetPosition(values[1]);
                mTargetBubbleX.setTargetPosition(values[0]);
                mTargetBubbleY.setTargetPosition(-values[2]);

                break;

            case 2:
                rotationTarget = Math.atan2(values[0], values[1]);
                mRotationBubble.setTargetPosition(rotationTarget);

                mInclinationBubble.setTargetPosition(values[2]);
                mTargetBubbleX.setTargetPosition(values[0]);
                mTargetBubbleY.setTargetPosition(values[1]);

                break;
        }

    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // Clipping keeps shapes that reach past the edges, such as the ground polygon when its
        // crossings fall outside the width, inside the view.
        canvas.clipRect(0, 0, this.getWidth(), this.getHeight());

        // In edit mode no bubble is read, so the inclination stays 0 and the horizon mode is kept.
        double inclination = 0;
        if (!isInEditMode()) {
            inclination = mInclinationBubble.getInterpolatedValue();
            mRotationBubble.getInterpolatedValue();
        }

        // With a 60 degree tilt angle and 5 degrees of hysteresis, the horizon gives way to a
        // target only above about 1.134 radians (65 degrees) in either direction. The sky target
        // returns only below about 0.960 radians (55 degrees), and the ground target only above
        // -0.960. Between these limits the current mode stays, so the display does not flicker.
        switch (mInclinationMode) {
            case INCLINATION_MODE_HORIZON:
                if (Math.abs(inclination) > (INCLINATION_TILT_ANGLE + TILT_HYSTERESIS_ANGLE)) {
                    // change to Ground or Sky Target
                    if (inclination > 0) {
                        mInclinationMode = INCLINATION_MODE_TARGET_SKY;
                    } else {
                        mInclinationMode = INCLINATION_MODE_TARGET_GROUND;
                    }
                }
                break;
            case INCLINATION_MODE_TARGET_SKY:
                if (inclination < (INCLINATION_TILT_ANGLE - TILT_HYSTERESIS_ANGLE)) {
                    // change to Horizon
                    mInclinationMode = INCLINATION_MODE_HORIZON;
                }
                break;
            case INCLINATION_MODE_TARGET_GROUND:
                if (inclination > (-INCLINATION_TILT_ANGLE + TILT_HYSTERESIS_ANGLE)) {
                    // change to Horizon
                    mInclinationMode = INCLINATION_MODE_HORIZON;
                }
                break;
        }

        // The mode decided above is used in this same frame, so a switch shows at once.
        switch (mInclinationMode) {
            case INCLINATION_MODE_HORIZON:
                this.drawHorizon(canvas);
                break;

            case INCLINATION_MODE_TARGET_GROUND:
            case INCLINATION_MODE_TARGET_SKY:
                this.drawTarget(canvas);
                break;
        }
    }


    private void drawHorizon(final Canvas canvas) {
        Path groundPath = new Path();

        // Edit mode uses fixed values: no horizontal shift, a tilt of a tenth of the height and
        // the horizon at a quarter of the height, each an integer division of the height.
        float xInclination = 0;
        float yInclination = this.getHeight() / 10;
        float horizonOffset = this.getHeight() / 4;
        if (!isInEditMode()) {
            // xInclination is cot(roll) * h / 2, the horizontal shift where the horizon meets the
            // top and bottom edges. yInclination is tan(roll) * w / 2, the vertical shift at the
            // left and right edges. Example: roll pi / 4, w 400, h 800 gives yInclination 200 and
            // xInclination 400.
            xInclination = (float) (Math.tan(Math.PI / 2 - mRotationBubble.getInterpolatedValue()) * this.getHeight() / 2f);
            yInclination = (float) (Math.tan(mRotationBubble.getInterpolatedValue()) * this.getWidth() / 2f);
            // A bubble position of 0 puts the horizon at mid height, and -1 or 1 puts it at the
            // top or bottom edge; for example a height of 800 and a position of 0.5 give 600.
            horizonOffset = (this.getHeight() + (this.getHeight() * mInclinationBubble.getPosition())) / 2f;
        }

        groundPath.setFillType(Path.FillType.EVEN_ODD);

        // If the horizon leaves through the left and right edges, the ground is the polygon below
        // it. Otherwise it crosses the top and bottom, through (w / 2, horizonOffset) as above,
        // and the sign of xInclination picks the left or right side as ground.
        if (Math.abs(yInclination) <= this.getHeight() / 2) {
            // The line runs from (0, offset - y) to (w, offset + y), so it pivots about the centre
            // column at horizonOffset; the two bottom corners then close the area below it.
            groundPath.moveTo(0, horizonOffset - yInclination);
            groundPath.lineTo(this.getWidth(), horizonOffset + yInclination);

            groundPath.lineTo(this.getWidth(), this.getHeight());
            groundPath.lineTo(0, this.getHeight());
        } else {
            // The top and bottom crossings are scaled by the distance from horizonOffset to each
            // edge. Example: width 400, height 800, offset 400 and xInclination 100 give (100, 0)
            // at the top and (300, 800) at the bottom, so the ground is the left area that closes
            // through (0, 0) and (0, 800).
            if (xInclination > 0) {
                groundPath.moveTo(0, 0);
                groundPath.lineTo(this.getWidth() / 2 - xInclination * 2 * horizonOffset / this.getHeight(), 0);

                groundPath.lineTo(this.getWidth() / 2 + xInclination * 2 * (this.getHeight() - horizonOffset) / this.getHeight(), this.getHeight());
                groundPath.lineTo(0, this.getHeight());
            } else {
                // For a negative xInclination the two crossings are computed the same way, but the
                // polygon closes through the right corners instead.
                groundPath.moveTo(this.getWidth() / 2 - xInclination * 2 * horizonOffset / this.getHeight(), 0);
                groundPath.lineTo(this.getWidth(), 0);

                groundPath.lineTo(this.getWidth(), this.getHeight());
                groundPath.lineTo(this.getWidth() / 2 + xInclination * 2 * (this.getHeight() - horizonOffset) / this.getHeight(), this.getHeight());
            }
        }
        groundPath.close();

        // The whole canvas is filled with sky first and the ground polygon is painted over it; in
        // the other order the sky fill would hide the ground.
        canvas.drawColor(mColorSky);

        canvas.drawPath(groundPath, mPaintGround);

        for (int i = 1; i < HUD_DIVIDER_COUNT; i++) {
            // The step uses integer arithmetic: a height of 800 gives 800 / 2 / 5 = 80, so lines
            // sit 80, 160, 240 and 320 pixels from the centre. Each line spans 40 to 60 percent of
            // the width and stays fixed while the horizon moves.
            float heightOffset = this.getHeight() / 2 / HUD_DIVIDER_COUNT * i;
            canvas.drawLine(this.getWidth() * 0.4f, this.getHeight() / 2 - heightOffset, this.getWidth() * 0.6f, this.getHeight() / 2 - heightOffset, mPaintHud);
            canvas.drawLine(this.getWidth() * 0.4f, this.getHeight() / 2 + heightOffset, this.getWidth() * 0.6f, this.getHeight() / 2 + heightOffset, mPaintHud);
        }
    }

    private void drawTarget(final Canvas canvas) {
        // The background shows which side the device faces: ground when the interpolated
        // inclination is negative or in edit mode, otherwise sky.
        if (isInEditMode() == true || mInclinationBubble.getInterpolatedValue() < 0) {
            canvas.drawColor(mColorGround);
        } else {
            canvas.drawColor(mColorSky);
        }

        // The target is centred in the view, and its radius is half the shorter side by integer
        // division, so a 400 by 800 view gives 200. The two target bubbles and the parent's
        // mWyBusDevice are passed through.
        View2DTarget.draw2DTarget(this.getContext(), canvas, new PointF(this.getWidth() / 2, this.getHeight() / 2), Math.min(this.getHeight(), this.getWidth()) / 2, mTargetBubbleX, mTargetBubbleY, mWyBusDevice, mPaintBubble, mPaintOval, mPaintAccurate, mPaintGauge, mPaintText, isInEditMode());
    }


}
