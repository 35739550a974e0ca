/*
 * Unit tests for Value3D's running average, offsets and rotation angles with plain values, run
 * without a device or test runner. value() sets the axes in X, Y, Z order through the setters, and
 * each setter also feeds the average: starting from zero, each new sample counts a quarter, so 4,
 * 8, -4 give averages 1, 2, -1.
 */
package com.galsator.application.bluemeter;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class Value3DTest {

    /**
     * Tolerance for double comparisons; the results come from a few arithmetic steps, so rounding
     * errors stay far below it.
     */
    private static final double D = 1e-12;

    private static Value3D value(double x, double y, double z) {
        Value3D v = new Value3D();
        v.setX(x);
        v.setY(y);
        v.setZ(z);
        return v;
    }

    @Test
    public void averageWeighsNewSampleByQuarter() {
        Value3D v = value(4, 8, -4);
        assertArrayEquals(new double[]{1, 2, -1}, v.getAverageValueArray(), D);
        v.setX(8);
        // 0.75 * 1 + 0.25 * 8 = 2.75.
        assertEquals(2.75, v.getAverageValueArray()[0], D);
    }

    @Test
    public void badSampleIsShownButKeptOutOfAverage() {
        Value3D v = value(4, 4, 4);
        v.setX(Double.NaN);
        v.setY(Double.POSITIVE_INFINITY);
        v.setZ(Double.NEGATIVE_INFINITY);
        assertTrue(Double.isNaN(v.getX()));
        assertEquals(Double.POSITIVE_INFINITY, v.getY(), 0);
        // The averages stay at 4 * 0.25 = 1, since the non-finite samples are not mixed in.
        assertArrayEquals(new double[]{1, 1, 1}, v.getAverageValueArray(), D);
    }

    @Test
    public void resetAverageSeedsWithReadings() {
        Value3D v = value(0.1, 0.2, 0.3);
        // resetAverage replaces the averages with the current readings instead of the
        // quarter-weighted 0.025, 0.05, 0.075.
        v.resetAverage();
        assertArrayEquals(new double[]{0.1, 0.2, 0.3}, v.getAverageValueArray(), D);
    }

    @Test
    public void rawOffsetZeroesReadingsUntilCleared() {
        Value3D v = value(0.1, -0.2, 0.3);
        v.useRawValuesAsOffset();
        assertArrayEquals(new double[]{0, 0, 0}, v.getValueArray(), D);
        v.setX(0.15);
        v.setY(-0.1);
        // The offset is the readings at the time it was taken: 0.15 - 0.1 = 0.05, -0.1 - (-0.2) =
        // 0.1, and the unchanged Z gives 0.
        assertArrayEquals(new double[]{0.05, 0.1, 0}, v.getValueArray(), D);
        // Averages are not offset.
        assertEquals(0.1 * 0.25 * 0.75 + 0.15 * 0.25, v.getAverageValueArray()[0], D);
        v.setOffsetToZero();
        assertArrayEquals(new double[]{0.15, -0.1, 0.3}, v.getValueArray(), D);
    }

    @Test
    public void averageOffset() {
        Value3D v = value(4, 8, 12);
        v.useAverageValuesAsOffset();
        // The offset is the average, 1, 2, 3 for inputs 4, 8, 12, so the readings minus it give 3,
        // 6, 9.
        assertArrayEquals(new double[]{3, 6, 9}, v.getValueArray(), D);
    }

    @Test
    public void rotationIsNaNOutsideQuarterPi() {
        // A reading of magnitude pi/4 already makes its rotation NaN, while the Z rotation is
        // still computed from the cosines.
        Value3D v = value(Math.PI / 4, -Math.PI / 4, 0.7);
        assertTrue(Double.isNaN(v.getXRotation()));
        assertTrue(Double.isNaN(v.getYRotation()));
        assertEquals(Math.atan2(Math.cos(Math.PI / 4), Math.cos(-Math.PI / 4)), v.getZRotation(), D);
    }

    @Test
    public void relativeZeroWrapsIntoFullTurn() {
        Value3D v = value(0, 0, 0);
        // With all readings zero the X angle is atan2(1, 1) = pi/4.
        assertEquals(Math.PI / 4, v.getXRotation(), D);
        v.setRotationRelativeZero();
        // setRotationRelativeZero takes the current angles as the new zero.
        assertEquals(0, v.getXRotation(), D);
        // Y = 0.5 lowers the X angle to atan2(cos 0.5, 1), about 0.72, below the zero of pi/4,
        // about 0.785.
        v.setY(0.5);
        // Below the zero: shifted by one full turn.
        assertEquals(2 * Math.PI + Math.atan2(Math.cos(0.5), 1) - Math.PI / 4, v.getXRotation(), D);
        // The Z angle rises to atan2(1, cos 0.5), about 0.85, so its relative value stays positive
        // and is not wrapped.
        assertEquals(Math.atan2(1, Math.cos(0.5)) - Math.PI / 4, v.getZRotation(), D);
    }

    @Test
    public void relativeZeroSkipsInvalidAxis() {
        Value3D v = value(1.0, 0.5, 0);
        // X = 1.0 is above pi/4, about 0.785, at the moment of zeroing.
        v.setRotationRelativeZero();
        v.setX(0);
        // X was out of range when zeroed: no offset.
        assertEquals(Math.atan2(Math.cos(0.5), 1), v.getXRotation(), D);
        // Y was valid: zeroed at X = 1.0.
        assertEquals(Math.PI / 4 - Math.atan2(Math.cos(1.0), 1), v.getYRotation(), D);
    }
}
