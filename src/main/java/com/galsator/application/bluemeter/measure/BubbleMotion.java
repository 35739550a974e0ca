/*
 * Eases a displayed value toward a target with a spring-like step that runs about 30 times a
 * second on its own single-thread scheduler, and asks the given view to redraw after each step.
 * setTargetPosition clamps or flags the incoming reading, run moves the interpolated value toward
 * it, and getPosition or getInterpolatedValue read the result. These share state under the
 * object's lock because the scheduler thread and the caller's thread both touch it. Motion begins
 * only after start, and stop ends the ticks.
 */
package com.galsator.application.bluemeter.measure;

import android.view.View;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BubbleMotion implements Runnable {

    private static final int FPS = 30;
    private static final double ACCELERATION = 0.3;
    private static final double DECELERATION = 0.1;

    private static final int VALUE_NORMAL_NUMBER = 0;
    private static final int VALUE_NOT_A_NUMBER = 1;
    private static final int VALUE_POS_INFINITE = 2;
    private static final int VALUE_NEG_INFINITE = 3;

    private View mParentView = null;

    /**
     * Records which of the four cases the last target fell into, so the getters can answer
     * infinities and NaN from this instead of from the interpolated value.
     */
    private int mValueMode = VALUE_NORMAL_NUMBER;
    private double mTargetPosition = 0;
    private double mSpeed = 0.0f;
    private double mCurrentInterpolatedValue = 0.0f;

    private ScheduledExecutorService mRefreshExec;

    public BubbleMotion(View parentView) {
        mParentView = parentView;
        mRefreshExec = Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * Each tick keeps 90% of the old speed, adds 30% of the remaining distance, and moves the
     * position by speed / 30. For a target of 10 starting from rest, the first tick gives speed 3
     * and position 0.1, and the second gives speed 5.67 and position 0.289.
     */
    public synchronized void run() {
        double diff = mTargetPosition - mCurrentInterpolatedValue;

        double maxZoomValue = ZoomLevel.getMaxZoomValue();

        mSpeed = mSpeed * (1 - DECELERATION) + diff * ACCELERATION;

        mCurrentInterpolatedValue = mCurrentInterpolatedValue + mSpeed / FPS;
        // Hitting plus or minus the maximum zoom pins the value to that edge and reverses the
        // speed, so the value bounces back instead of leaving the range.
        if(mCurrentInterpolatedValue > maxZoomValue) {
            mCurrentInterpolatedValue = maxZoomValue;
            mSpeed = -mSpeed;
        }
        if(mCurrentInterpolatedValue < -maxZoomValue) {
            mCurrentInterpolatedValue = -maxZoomValue;
            mSpeed = -mSpeed;
        }
        startRedrawing();
    }

    protected void startRedrawing() {
        if(mParentView != null) {
            mParentView.postInvalidate();
        }
    }

    public void start() {
        // stop() shuts the executor down, so a start after it takes a new one.
        if (mRefreshExec.isShutdown()) {
            mRefreshExec = Executors.newSingleThreadScheduledExecutor();
        }
        // The first tick runs after 30 ms, then one every (int)(1000 / 30) = 33 ms.
        mRefreshExec.scheduleAtFixedRate(
                this,
                FPS,
                (int)(1 / (double)FPS * 1000),
                TimeUnit.MILLISECONDS
        );

    }

    public void stop() {
        try {
            // No tick starts after shutdown. Waits at most (int)(2000 / 30) = 66 ms for a running
            // one. An interrupt ends the wait without being reported.
            mRefreshExec.shutdown();
            mRefreshExec.awaitTermination((int)(2 / (double)FPS * 1000), TimeUnit.MILLISECONDS);
        }
        catch(InterruptedException ex) {
        }
    }

    /**
     * NaN or an infinity resets target, position and speed to 0, so motion restarts from the
     * centre once a finite value arrives. A finite value is clamped to plus or minus the maximum
     * zoom, so 15 becomes 10 when the maximum is 10.
     */
    public synchronized void setTargetPosition(double val) {
        mValueMode = VALUE_NORMAL_NUMBER;
        if(Double.isNaN(val)) {
            mValueMode = VALUE_NOT_A_NUMBER;
        }
        if(Double.POSITIVE_INFINITY == val) {
            mValueMode = VALUE_POS_INFINITE;
        }
        if(Double.NEGATIVE_INFINITY == val) {
            mValueMode = VALUE_NEG_INFINITE;
        }

        if(mValueMode != VALUE_NORMAL_NUMBER) {
            mTargetPosition = 0;
            mCurrentInterpolatedValue = 0;
            mSpeed = 0;
        }
        else {
            double maxZoomValue = ZoomLevel.getMaxZoomValue();
            if(val > maxZoomValue) {
                mTargetPosition = maxZoomValue;
            }
            else {
                if(val < -maxZoomValue) {
                    mTargetPosition = -maxZoomValue;
                }
                else {
                    mTargetPosition = val;
                }
            }
        }
    }

    /**
     * Scales the position to the range -1 to 1 by the current zoom: the value is clipped to plus
     * or minus zoom and divided by it, so with zoom 5 a value of 2.5 gives 0.5 and 7 gives 1.0.
     * Infinities map to the ends, and NaN mode gives 0 because the position was reset.
     */
    public synchronized float getPosition() {
        switch(mValueMode) {
            case VALUE_POS_INFINITE:
                return 1.0f;
            case VALUE_NEG_INFINITE:
                return -1.0f;
            default:
                double zoomValue = ZoomLevel.getZoomValue();
                return (float)(Math.min(Math.max(mCurrentInterpolatedValue, -zoomValue), zoomValue) / zoomValue);
        }
    }

    public synchronized double getInterpolatedValue() {
        switch(mValueMode) {
            case VALUE_NOT_A_NUMBER:
                return Double.NaN;
            case VALUE_POS_INFINITE:
                return Double.POSITIVE_INFINITY;
            case VALUE_NEG_INFINITE:
                return Double.NEGATIVE_INFINITY;
        }
        return mCurrentInterpolatedValue;
    }

    public boolean isNumber() {
        return mValueMode == VALUE_NORMAL_NUMBER;
    }
}
