/*
 * Converts angles between radians and display units, and turns numbers into display text.
 * convertTo and convertFrom treat radians as the base: slope units apply tan or atan2 over a run
 * of 1000, 1000000, 10 or 12, while angular units scale linearly. The format methods share three
 * static formatter objects and set their display unit and rounding mode on each call. Those
 * settings therefore carry over from one call to the next.
 */
package com.galsator.library.wybus;

import com.galsator.library.wybus.devices.WyBusDevice;

public enum Unit {

    Rad,	                            /** Rad*/
    MilliRad,	                        /** mRad*/
    Degree,	                    		/** Deg*/
	MillimeterProMeter,					/** mm/m */
    MicroMeterProMeter,					/** \u03bcm/m */
    InchPro10Inch,						/** "/10" */
    InchPro12Inch,						/** "/12" */
    ArtilleryPromille,
	Promille,							/** [\u2030] */
	GON;								/** [GON] */

	private static final String labelMm = "[mm/m]";
	private static final String labelUm = "[\u03bcm/m]";
	private static final String labelInch10Inch = "[\"/10\"]";
	private static final String labelInch12Inch = "[\"/12\"]";
	private static final String labelRad = "[Rad]";
	private static final String labelMilliRad = "[mRad]";
	private static final String labelDegree = "[Deg]";
	private static final String labelArtilleryPromille = "[A \u2030]";
	private static final String labelPromille = "[\u2030]";
	private static final String labelGon = "[GON]";

	private static final String appendixMm = " mm/m";
	private static final String appendixUm = " \u03bcm/m";
	private static final String appendixInch10Inch = "\"/10\"";
	private static final String appendixInch12Inch = "\"/12\"";
	private static final String appendixMilliRad = " mRad";
	private static final String appendixRad = " Rad";
	private static final String appendixDeg = " Deg";
	private static final String appendixArtilleryPromille = " A\u2030";
	private static final String appendixPromille = " \u2030";
	private static final String appendixGon = " GON";

	/**
	 * getLabel gives the bracketed label for headings, and getAppendix gives the suffix placed
	 * after a number.
	 */
	public String getLabel(){
		switch (this){
			case MillimeterProMeter: return labelMm;
            case MicroMeterProMeter: return labelUm;
			case InchPro10Inch: return labelInch10Inch;
			case InchPro12Inch: return labelInch12Inch;
			case Rad: return labelRad;
			case MilliRad: return labelMilliRad;
			case Degree: return labelDegree;
			case ArtilleryPromille: return labelArtilleryPromille;
			case Promille: return labelPromille;
			case GON: return labelGon;
			default: return "[   ]";
		}
	}

	public String getAppendix(){
		switch (this){
			case MillimeterProMeter: return appendixMm;
			case MicroMeterProMeter: return appendixUm;
			case InchPro10Inch: return appendixInch10Inch;
			case InchPro12Inch: return appendixInch12Inch;
			case Rad: return appendixRad;
			case MilliRad: return appendixMilliRad;
			case Degree: return appendixDeg;
			case ArtilleryPromille: return appendixArtilleryPromille;
			case Promille: return appendixPromille;
			case GON: return appendixGon;
			default: return "_unit";
		}
	}

	/**
	 * Input is in radians, and slope units give rise per run: 0.01 rad to MillimeterProMeter is
	 * 1000 * tan(0.01) ≈ 10.0003. Promille uses the same tan formula, while ArtilleryPromille is
	 * linear at 3200 per pi, so pi/2 gives 1600. Except for Rad, which returns the input as it is,
	 * a null angle throws on unboxing.
	 */
	public static Double convertTo(Double angle, Unit targetUnit){

		switch (targetUnit){
			case MillimeterProMeter: {
                angle = 1000 * Math.tan(angle);
                break;
            }
			case MicroMeterProMeter: {
                angle = 1000000 * Math.tan(angle);
                break;
            }
			case InchPro10Inch: {
                angle = 10 * (Math.tan(angle));
                break;
            }
			case InchPro12Inch: {
                angle = 12 * (Math.tan(angle));
                break;
            }
			case Rad:{
				break;
			}
			case MilliRad: {
                angle = angle * 1000;
                break;
            }
			case Degree: {
                angle = (angle * 180) / Math.PI;
                break;
            }
			case ArtilleryPromille: {
                //artillery promille
                angle = (angle * 3200) / Math.PI;
                break;
            }
			case Promille: {
                //promille
                angle = 1000 * (Math.tan(angle));
                break;
            }
			case GON: {
                // At 200 gon per pi, pi/2 gives 100.
                angle = (angle * 200) / Math.PI;
                break;
            }
			default: {
                angle = Double.NaN;
                break;
            }
		}
		return angle;
	}

	/**
	 * Reverses convertTo only for the four slope units, Rad and Degree; MilliRad,
	 * ArtilleryPromille, Promille and GON return NaN. With a positive run, atan2 equals atan of
	 * the ratio, so 10 mm/m gives atan(0.01) ≈ 0.0099997 rad.
	 */
	public static Double convertFrom(Double angle, Unit sourceUnit){

		switch (sourceUnit){
			case MillimeterProMeter: {
                angle = Math.atan2(angle, 1000);
                break;
            }
			case MicroMeterProMeter: {
                angle = Math.atan2(angle, 1000000);
                break;
            }
			case InchPro10Inch: {
                angle = Math.atan2(angle, 10);
                break;
            }
			case InchPro12Inch: {
                angle = Math.atan2(angle, 12);
                break;
            }
			case Rad:{
				break;
			}
			case Degree: {
                angle = (angle * Math.PI) / 180;
                break;
            }
			default: {
                angle = Double.NaN;
                break;
            }
		}
		return angle;
	}



	// The AngleFormats are static and reused instead of creating
	// a new object every time the format method is called.
	private static AngleFormat angleFormat = new AngleFormat(null);
	/**
	 * The two compact formatters differ only in their boolean flag: the formatCompact methods use
	 * the first and formatCompactNoSign uses the second.
	 */
	private static AngleFormatCompact angleFormatCompact = new AngleFormatCompact(null, true);
	private static AngleFormatCompact angleFormatCompactNoSign = new AngleFormatCompact(null, false);

	/**
	 * Uses the default display unit and the device's rounding mode; unlike formatCompact(double,
	 * WyBusDevice), a null device throws here.
	 */
	public static String format(double value, WyBusDevice device){
        return format(value, DisplayUnit.getDefaultDisplayUnit(), device.getRoundingMode());
    }

    public static String format(double value, DisplayUnit displayUnit, RoundingMode roundingMode){
	    // Both properties are set before each call because the shared formatter keeps whatever the
	    // previous caller set.
	    angleFormat.setDisplayUnit(displayUnit);
	    angleFormat.setRoundingMode(roundingMode);
	    return angleFormat.format(value);
	}

	/**
	 * Passing RoundingMode.None keeps a rounding mode left by an earlier call from applying here.
	 */
	public static String formatCompact(double value){
        return formatCompact(value, DisplayUnit.getDefaultDisplayUnit(), RoundingMode.None);
    }

	public static String formatCompact(double value, DisplayUnit displayUnit){
        return formatCompact(value, displayUnit, RoundingMode.None);
    }

    public static String formatCompact(double value, WyBusDevice device){
        return device != null
                ? formatCompact(value, DisplayUnit.getDefaultDisplayUnit(), device.getRoundingMode())
                : formatCompact(value);
    }

	public static String formatCompact(double value, DisplayUnit displayUnit, RoundingMode roundingMode){
	    angleFormatCompact.setDisplayUnit(displayUnit);
		angleFormatCompact.setRoundingMode(roundingMode);
		return angleFormatCompact.format(value);
	}

    /**
     * Sets no rounding mode, so the sign-less formatter keeps the one it already holds.
     */
    public static String formatCompactNoSign(double value){
        return formatCompactNoSign(value, DisplayUnit.getDefaultDisplayUnit());
    }

    public static String formatCompactNoSign(double value, DisplayUnit displayUnit){
        angleFormatCompactNoSign.setDisplayUnit(displayUnit);
        return angleFormatCompactNoSign.format(value);
    }
}
