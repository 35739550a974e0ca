/*
 * Checks conversion and text formatting of angles given in radians through Unit and DisplayUnit.
 * It covers conversion to slope and angle units and back, fixed-decimal and degree-minute-second
 * text, signs and out-of-range placeholders, rounding steps, and the compact forms used for short
 * labels. The f helpers format with an explicit unit and rounding mode. The device test instead
 * goes through the static default display unit, which tearDown sets back to Degree_2D_2M_2S so
 * that a change there does not reach later tests.
 */
package com.galsator.library.wybus;

import com.galsator.library.wybus.devices.WyBusDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.galsator.library.wybus.DisplayUnit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UnitFormatTest {

    /**
     * Tolerance for conversions that should be exact up to floating-point error.
     */
    private static final double D = 1e-9;

    @After
    public void tearDown() {
        DisplayUnit.setDefaultDisplayUnit(Degree_2D_2M_2S);
    }

    private static double deg(double degrees) {
        return Math.toRadians(degrees);
    }

    /**
     * Arc seconds to radians via degrees, with 3600 seconds to one degree.
     */
    private static double sec(double arcSeconds) {
        return Math.toRadians(arcSeconds / 3600);
    }

    private static String f(double rad, DisplayUnit u) {
        return Unit.format(rad, u, RoundingMode.None);
    }

    private static String f(double rad, DisplayUnit u, RoundingMode r) {
        return Unit.format(rad, u, r);
    }

    @Test
    public void convertTo() {
        // Slope units use the tangent of the angle: atan(0.0015) gives back 0.0015, which is 1.5
        // mm per metre or 1500 µm per metre. A slope of 0.05 is 0.5 inch over 10 inches and 0.6
        // inch over 12 inches.
        assertEquals(1.5, Unit.convertTo(Math.atan(0.0015), Unit.MillimeterProMeter), D);
        assertEquals(1500, Unit.convertTo(Math.atan(0.0015), Unit.MicroMeterProMeter), 1e-6);
        assertEquals(0.5, Unit.convertTo(Math.atan(0.05), Unit.InchPro10Inch), D);
        assertEquals(0.6, Unit.convertTo(Math.atan(0.05), Unit.InchPro12Inch), D);
        // Per mille of slope equals mm/m.
        assertEquals(2.5, Unit.convertTo(Math.atan(0.0025), Unit.Promille), D);
        assertEquals(1.5, Unit.convertTo(0.0015, Unit.MilliRad), D);
        assertEquals(90, Unit.convertTo(Math.PI / 2, Unit.Degree), D);
        // Artillery per mille counts 6400 per circle, so pi is 3200; gon counts 400, so pi/2 is
        // 100. A null angle stays null.
        assertEquals(3200, Unit.convertTo(Math.PI, Unit.ArtilleryPromille), D);
        assertEquals(100, Unit.convertTo(Math.PI / 2, Unit.GON), D);
        assertNull(Unit.convertTo(null, Unit.Rad));
    }

    @Test
    public void convertFromUndoesConvertTo() {
        for (Unit u : new Unit[]{Unit.MillimeterProMeter, Unit.MicroMeterProMeter,
                Unit.InchPro10Inch, Unit.InchPro12Inch, Unit.Degree, Unit.Rad}) {
            // Round trip from 0.01 rad for each listed unit. GON is left out because convertFrom
            // returns NaN for it.
            assertEquals(u.name(), 0.01, Unit.convertFrom(Unit.convertTo(0.01, u), u), D);
        }
        assertTrue(Double.isNaN(Unit.convertFrom(1.0, Unit.GON)));
    }

    @Test
    public void decimalUnits() {
        // The last number in each unit name matches the decimals shown. For example, 12.3456 mm/m
        // at two decimals is +12.35, and 0.123456 at four decimals is +0.1235.
        assertEquals("+12.35", f(Math.atan(0.0123456), Millimeter_4_2));
        assertEquals("+1.234", f(Math.atan(0.0012344), Millimeter_3_3));
        assertEquals("+0.1235", f(Math.atan(0.000123456), Millimeter_2_4));
        assertEquals("+0.12346", f(Math.atan(0.0123456), Inch10Inch_2_5));
        assertEquals("+0.50000", f(Math.atan(0.5 / 12), Inch12Inch_2_5));
        assertEquals("+12.35", f(0.0123456, MilliRad_4_2));
        assertEquals("+1.500", f(0.0015, MilliRad_3_3));
        assertEquals("+12.50", f(12.5 * Math.PI / 3200, ArtilleryPromille_3_2));
        assertEquals("+2.50", f(Math.atan(0.0025), Promille_3_2));
        assertEquals("+12.346°", f(deg(12.3456), Degree_3_3D));
        assertEquals("+12.346", f(12.3456 * Math.PI / 200, Gradian_3_3));
    }

    @Test
    public void degreeUnits() {
        // Rounded to whole minutes / seconds first.
        assertEquals("+10°30'", f(deg(10.4999), Degree_2D_2M));
        assertEquals("+12°34'45\"", f(sec(12 * 3600 + 34 * 60 + 45), Degree_2D_2M_2S));
        // 0.0123 rad is 2537.07", 0°42'17": the second is not lost to a remainder of 16.999...
        assertEquals("+00°42'17\"", f(0.0123, Degree_2D_2M_2S));
        // Whole parts are truncated.
        assertEquals("+1234'56\"", f(sec(1234 * 60 + 56.5), Degree_4M_2S));
        // 123456.7 seconds prints as 123456 with no decimals; with one decimal, 123456.12 becomes
        // 123456.1.
        assertEquals("+123456\"", f(sec(123456.7), Degree_6S));
        assertEquals("+123456.1\"", f(sec(123456.12), Degree_5_1S));
    }

    @Test
    public void signs() {
        assertEquals("+0.000", f(0, Millimeter_3_3));
        // atan(-1e-7) is -0.0001 mm/m. It shows as zero at three decimals but keeps its minus
        // sign.
        assertEquals("-0.000", f(Math.atan(-0.0000001), Millimeter_3_3));
        // Negative angles keep positive minutes and seconds.
        assertEquals("-12°34'45\"", f(-sec(12 * 3600 + 34 * 60 + 45), Degree_2D_2M_2S));
        // 90.5 seconds truncates to 1'30", and the sign stays in front of the minutes.
        assertEquals("-1'30\"", f(-sec(90.5), Degree_4M_2S));
        // Out of range: placeholders, NaN unsigned.
        assertEquals("999.999", f(Double.NaN, Millimeter_3_3));
        assertEquals("+999.999", f(Double.POSITIVE_INFINITY, Millimeter_3_3));
        assertEquals("-99°99'99\"", f(Double.NEGATIVE_INFINITY, Degree_2D_2M_2S));
    }

    @Test
    public void roundingModes() {
        // For 1.2374 mm/m, steps of 0.001, 0.005, 0.01 and 0.02 give 1.237, 1.235, 1.24 and 1.24.
        // For the last step, 1.2374 / 0.02 = 61.87, which rounds to 62.
        double mm = Math.atan(0.0012374);
        assertEquals("+1.237", f(mm, Millimeter_3_3, RoundingMode.OneMicroMeter));
        assertEquals("+1.235", f(mm, Millimeter_3_3, RoundingMode.FiveMicroMeter));
        assertEquals("+1.240", f(mm, Millimeter_3_3, RoundingMode.TenMicroMeter));
        assertEquals("+1.240", f(mm, Millimeter_3_3, RoundingMode.TwentyMicroMeter));
        // Inch steps: 0.00001, 0.0002 (10") and 0.00025 (12").
        assertEquals("+0.12346", f(Math.atan(0.0123456), Inch10Inch_2_5, RoundingMode.OneMicroMeter));
        // 0.12337 inch on the 0.0002 step is 616.85 steps, so 617 * 0.0002 = 0.1234. The 12-inch
        // case has the same reading, and 0.12337 / 0.00025 = 493.48 rounds to 493, giving 0.12325.
        assertEquals("+0.12340", f(Math.atan(0.012337), Inch10Inch_2_5, RoundingMode.TwentyMicroMeter));
        assertEquals("+0.12325", f(Math.atan(0.012337 * 10 / 12), Inch12Inch_2_5, RoundingMode.TwentyMicroMeter));
        // Arc seconds: 0.2", 4"; DMS seconds to 5".
        assertEquals("+10.4\"", f(sec(10.37), Degree_5_1S, RoundingMode.OneMicroMeter));
        // 10.37" becomes 12" on a 4" step, since 2.59 steps round to 3. In the DMS case below, 3"
        // rounds up to the 5" step.
        assertEquals("+12.0\"", f(sec(10.37), Degree_5_1S, RoundingMode.TwentyMicroMeter));
        assertEquals("+01°02'05\"", f(sec(3600 + 120 + 3), Degree_2D_2M_2S, RoundingMode.TwentyMicroMeter));
        // 58" snaps to a whole minute, carried into minutes and degrees.
        assertEquals("+01°00'00\"", f(sec(59 * 60 + 58), Degree_2D_2M_2S, RoundingMode.TwentyMicroMeter));
    }

    @Test
    public void deviceFormatUsesDefaultUnitAndDeviceRounding() {
        // A device whose rounding mode is FiveMicroMeter; the format calls below take only this
        // from it.
        WyBusDevice device = new WyBusDevice("00:00:00:00:00:01") {
            @Override
            public RoundingMode getRoundingMode() {
                return RoundingMode.FiveMicroMeter;
            }

            @Override
            public int getLowerZoomLevelLimit() {
                return 0;
            }

            @Override
            public int getUpperZoomLevelLimit() {
                return 0;
            }
        };
        DisplayUnit.setDefaultDisplayUnit(Millimeter_3_3);
        double mm = Math.atan(0.0012374);
        // With the default unit Millimeter_3_3 and the device's 0.005 step, 1.2374 becomes 1.235.
        // Without a device it stays at the plain three-decimal 1.237.
        assertEquals("+1.235", Unit.format(mm, device));
        assertEquals("+1.235", Unit.formatCompact(mm, device));
        assertEquals("+1.237", Unit.formatCompact(mm, (WyBusDevice) null));
    }

    @Test
    public void compactFormats() {
        // Compact forms drop trailing zeros and empty parts: 1.500 becomes 1.5, exactly 5° shows
        // no minutes, and 720" shows as 12'.
        assertEquals("+1.5", Unit.formatCompact(Math.atan(0.0015), Millimeter_3_3));
        // 12.5791667° is 12°34.75', rounded to 35'.
        assertEquals("+12°35'", Unit.formatCompact(deg(12.5791667), Degree_2D_2M));
        assertEquals("+5°", Unit.formatCompact(deg(5), Degree_2D_2M));
        assertEquals("+12'", Unit.formatCompact(sec(720), Degree_4M_2S));
        // Step labels: no sign, units below a second get a decimal.
        assertEquals("30\"", Unit.formatCompactNoSign(sec(30), Degree_2D_2M_2S));
        // Below one second the label keeps one decimal, and formatCompact still prints the sign
        // for -0.5".
        assertEquals("0.5\"", Unit.formatCompactNoSign(sec(0.5), Degree_2D_2M_2S));
        assertEquals("0.7\"", Unit.formatCompactNoSign(sec(0.7), Degree_2D_2M_2S));
        assertEquals("-0.5\"", Unit.formatCompact(-sec(0.5), Degree_2D_2M_2S));
        assertEquals("1°", Unit.formatCompactNoSign(deg(1), Degree_2D_2M_2S));
        assertEquals("42'17\"", Unit.formatCompactNoSign(0.0123, Degree_2D_2M_2S));
        assertEquals("0.2", Unit.formatCompactNoSign(Math.atan(0.0002), Millimeter_3_3));
        // The compact out-of-range placeholders, 9.999 and -9.99, are shorter than the full ones.
        assertEquals("9.999", Unit.formatCompact(Double.NaN, Millimeter_3_3));
        assertEquals("-9.99", Unit.formatCompact(Double.NEGATIVE_INFINITY, Degree_2D_2M));
    }
}
