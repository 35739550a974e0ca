/*
 * Formats an angle as compact text in one of the DisplayUnit layouts, converting it through Unit
 * and then through fixed DecimalFormat patterns. The display unit, forced sign and rounding mode
 * are instance state set by the constructor or setters and read by each call to format(double,
 * ...). Infinite and NaN inputs print a fixed placeholder per unit instead of a number. After any
 * branch, a leading '+' is inserted when the sign is forced. The patterns are static and shared by
 * all instances.
 */
package com.galsator.library.wybus;

import android.os.Build;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

public class AngleFormatCompact extends NumberFormat {
	private static final long serialVersionUID = 3401207395337896867L;

	/**
	 * Patterns are named by their integer and fraction digit counts; a '#' digit prints only when
	 * needed, so trailing fraction zeros are dropped.
	 */
	private final static DecimalFormat decimalFormat_2_1 = new DecimalFormat("##.#");
	private final static DecimalFormat decimalFormat_2_4 = new DecimalFormat("##.####");
	private final static DecimalFormat decimalFormat_2_5 = new DecimalFormat("##.#####");
	private final static DecimalFormat decimalFormat_3_3 = new DecimalFormat("###.###");
	private final static DecimalFormat decimalFormat_3_2 = new DecimalFormat("###.##");
	private final static DecimalFormat decimalFormat_4_2 = new DecimalFormat("####.##");
	private final static DecimalFormat decimalFormat_5_1 = new DecimalFormat("#####.#");
	private final static DecimalFormat decimalFormat_2_0 = new DecimalFormat("##");
	private final static DecimalFormat decimalFormat_4_0 = new DecimalFormat("####");
	private final static DecimalFormat decimalFormat_6_0 = new DecimalFormat("######");
	private DisplayUnit mDisplayUnit;
	/**
	 * Defaults to true, but the constructor always overwrites it.
	 */
	private boolean mForceSign = true;
	/**
	 * Only the Millimeter_3_3 branch, both inch branches and the Degree_5_1S branch read this.
	 */
	private RoundingMode mRoundingMode = RoundingMode.None;
	
	static {
		// Only the three whole-number patterns are set to truncate, and only on API 9 and above;
		// the other patterns keep DecimalFormat's default half-even rounding. Truncation lets
		// whole degrees, minutes or seconds print as their integer part while the remainder is
		// shown separately.
		if (Build.VERSION.SDK_INT >= 9) {
			/* Always round down when rounding the number to a fixed number of digits.
			 */
			decimalFormat_2_0.setRoundingMode(java.math.RoundingMode.DOWN);
			decimalFormat_4_0.setRoundingMode(java.math.RoundingMode.DOWN);
			decimalFormat_6_0.setRoundingMode(java.math.RoundingMode.DOWN);			
		}
	}
	
	public AngleFormatCompact(DisplayUnit displayUnit, boolean forceSign) {
		setDisplayUnit(displayUnit);
		setForceSign(forceSign);
	}
	
	public void setDisplayUnit(DisplayUnit displayUnit) {
		mDisplayUnit = displayUnit;		
	}
	
	public void setForceSign(boolean forceSign) {
		mForceSign = forceSign;
	}
	
	public void setRoundingMode(RoundingMode roundingMode) {
		mRoundingMode = roundingMode;
	}
	
	/**
	 * Snaps the value to the nearest multiple of nearTo by scaling, rounding half up with
	 * Math.round and scaling back; for 1.2345 and 0.005, 1.2345/0.005 is 246.9, which rounds to
	 * 247, giving about 1.235.
	 */
	private double roundToNearest(double value, double nearTo)
	{
	   return Math.round(value / nearTo)* nearTo;
	}
	
	@Override
	public StringBuffer format(double value, StringBuffer buffer, FieldPosition field) {
		
		// A null buffer is replaced, so callers must use the returned buffer.
		if (buffer == null)
			buffer = new StringBuffer();
		
    	// Negative infinity keeps its sign in front of the placeholder, and that leading '-' also
    	// blocks the forced '+' below; positive infinity gets '+' when the sign is forced.
    	if (value == Double.NEGATIVE_INFINITY) {
    		buffer.append('-');
    	} 
    	
		if (Double.isInfinite(value) || Double.isNaN(value)) {
	    	switch (mDisplayUnit) {
    		case Millimeter_4_2:
    			buffer.append("9.99");
    			break;
    		case Millimeter_3_3:
    			buffer.append("9.999");
    			break;
    		case Millimeter_2_4:
    			buffer.append("9.9999");
    			break;
    		case Inch10Inch_2_5:
    			buffer.append("9.9999");
    			break;
    		case Inch12Inch_2_5:	    				
    			buffer.append("9.9999");
    			break;
    		case MilliRad_4_2:
    			buffer.append("9.99");
    			break;
    		case MilliRad_3_3:
    			buffer.append("9.999");
    			break;
    		case Degree_2D_2M:
    			buffer.append("9.99");
    			break;
    		case Degree_2D_2M_2S:
    			buffer.append("9°99'99\"");
    			break;
    		case Degree_3_3D:
    			buffer.append("9.999");
    			break;
    		case Degree_4M_2S:
    			buffer.append("9'99\"");
    			break;
    		case Degree_6S:
    			buffer.append("99\"");
    			break;
    		case Degree_5_1S:
    			buffer.append("9.9\"");
    			break;
    		case Gradian_3_3:
    			buffer.append("9.999");
    			break;
    		case Promille_3_2:
    			buffer.append("9.99");
    			break;
    		case ArtilleryPromille_3_2:
    			buffer.append("9.99");
    			break;
    		}
		} else {
	    	switch (mDisplayUnit) {
	    		case Millimeter_4_2:
	    			value = Unit.convertTo(value, Unit.MillimeterProMeter);
	    			buffer.append(decimalFormat_4_2.format(value));
	    			break;
	    		case Millimeter_3_3:
	    			value = Unit.convertTo(value, Unit.MillimeterProMeter);
	    			// Only the three listed modes round here; any other mode leaves the millimeter
	    			// value as converted.
	    			switch (mRoundingMode) {
					case FiveMicroMeter:
		    			value = roundToNearest(value, 0.005);
						break;
					case TenMicroMeter:
		    			value = roundToNearest(value, 0.01);
						break;
					case TwentyMicroMeter:
		    			value = roundToNearest(value, 0.02);
						break;
					default:
						break;
					}
	    			buffer.append(decimalFormat_3_3.format(value));
	    			break;
	    		case Millimeter_2_4:
	    			value = Unit.convertTo(value, Unit.MillimeterProMeter);
	    			buffer.append(decimalFormat_2_4.format(value));
	    			break;
	    		case Inch10Inch_2_5:
	    			value = Unit.convertTo(value, Unit.InchPro10Inch);
	    			// Each mode snaps the value to a fixed inch step before formatting; for
	    			// example, TenMicroMeter turns 0.12346 into 1234.6 steps, which round to 1235,
	    			// giving about 0.1235.
	    			switch (mRoundingMode) {
					case None:
						// None					
						break;
					case OneMicroMeter:
		    			value = roundToNearest(value, 0.00001);
		    			break;
					case FiveMicroMeter:
		    			value = roundToNearest(value, 0.00005);
						break;
					case TenMicroMeter:
		    			value = roundToNearest(value, 0.00010);
						break;
					case TwentyMicroMeter:
		    			value = roundToNearest(value, 0.00020);
						break;							
					}
	    			buffer.append(decimalFormat_2_5.format(value));
	    			break;
	    		case Inch12Inch_2_5:
	    			value = Unit.convertTo(value, Unit.InchPro12Inch);
	    			switch (mRoundingMode) {
					case None:
						// None					
						break;
					case OneMicroMeter:
		    			value = roundToNearest(value, 0.00001);
		    			break;
					case FiveMicroMeter:
		    			value = roundToNearest(value, 0.00005);
						break;
					case TenMicroMeter:
		    			value = roundToNearest(value, 0.00010);
						break;
					case TwentyMicroMeter:
		    			value = roundToNearest(value, 0.00025);
						break;					
					}
	    			buffer.append(decimalFormat_2_5.format(value));
	    			break;
	    		case MilliRad_4_2:
	    			// Scaled by 1000 directly, without going through Unit.
	    			value *= 1000.0;
	    			buffer.append(decimalFormat_4_2.format(value));
	    			break;
	    		case MilliRad_3_3:
	    			value *= 1000.0;
	    			buffer.append(decimalFormat_3_3.format(value));
	    			break;
	    		case Degree_2D_2M:
	    			// Rounds to whole arc-minutes first; for 1.5 degrees, the 90 minutes stay 90,
	    			// value stays 1.5 and minutes is 30, so the result is 1°30'. The truncating
	    			// format prints only the integer degrees, and the minutes part is omitted when
	    			// it is zero.
	    			value = Math.rint(Unit.convertTo(value, Unit.Degree)*60.0)/60.0;
	    			double minutes = Math.abs((value%1.0)*60.0);
	    			buffer.append(decimalFormat_2_0.format(value));
	    			buffer.append("°");
	    			if (minutes != 0) {
	    				buffer.append(decimalFormat_2_0.format(minutes));
	    				buffer.append("'");
					}
	    			break;
	    		case Degree_2D_2M_2S:
	    			// arcSeconds starts in degrees; after the *= 3600 it holds unrounded arc-seconds.
	    			double arcSeconds = Unit.convertTo(value, Unit.Degree);
	    			arcSeconds *= 3600;
	    			// For 12.5791667 degrees, arcSeconds is 45285, so degrees is 12, minutes is
	    			// 754 % 60 = 34 and seconds is 45, giving 12°34'45".
	    			value = Math.rint(arcSeconds)/3600.0;
	    			// Minutes and seconds come from the positive whole-second count, so no
	    			// remainder falls just below a whole second.
	    			minutes = Math.floor(Math.abs(Math.rint(arcSeconds))/60.0)%60.0;
	    			double seconds = Math.abs(Math.rint(arcSeconds))%60.0;
	    			// The cast truncates toward zero.
	    			int degrees = (int)(value);
	    			int minutes_int = ((int)minutes);
	    			// Degrees print when nonzero, or when there are no minutes and the arc-second
	    			// count is under 0.1 either way.
	    			if ((degrees != 0) || (minutes_int == 0 && (Math.abs(arcSeconds) < 0.1))) {
	    				buffer.append(decimalFormat_2_0.format(degrees));
	    				buffer.append("°");
					}
	    			if (minutes_int != 0) {
	    				buffer.append(decimalFormat_2_0.format(minutes_int));
	    				buffer.append("'");
	    			}
	    			// Under one arc-second either way, the unrounded count is appended to one
	    			// decimal instead of the whole seconds.
	    			if (seconds != 0 && Math.abs(arcSeconds) >= 1.0) {
	    				buffer.append(decimalFormat_2_0.format(seconds));
	    				buffer.append("\"");
	    			}
	    			if (Math.abs(arcSeconds) < 1.0) {
	    				buffer.append(decimalFormat_2_1.format(arcSeconds));
	    				buffer.append("\"");
					}
	    			break;
	    		case Degree_4M_2S:
	    			value = Unit.convertTo(value, Unit.Degree);
	    			// The value is now in arc-minutes, rounded to whole seconds. The 4_0 format
	    			// truncates it, and the remainder becomes seconds.
	    			value = Math.rint(value*3600)/60;
	    			// For 20.5822222 degrees, the 74096 whole seconds give 1234.93 minutes,
	    			// printed as 1234, and 74096 % 60 = 56 seconds, so the result is 1234'56".
	    			seconds = Math.abs(Math.rint(value*60))%60;
	    			buffer.append(decimalFormat_4_0.format(value));
	    			buffer.append("'");
	    			if (seconds != 0) {
	    				buffer.append(decimalFormat_2_0.format(seconds));
	    				buffer.append("\"");
	    			}
	    			break;
	    		case Degree_6S:
	    			value = Unit.convertTo(value, Unit.Degree);
	    			// For 34.2933333 degrees this gives 123456 seconds; the truncating pattern
	    			// drops any fraction.
	    			value *= 3600;
	    			buffer.append(decimalFormat_6_0.format(value));
	    			buffer.append("\"");
	    			break;
	    		case Degree_5_1S:
	    			value = Unit.convertTo(value, Unit.Degree);
	    			value *= 3600;
	    			// The rounding mode names are reused here as arc-second steps of 0.2, 1, 2 and
	    			// 4; for example, FiveMicroMeter turns 12345.6 into 12346.
	    			switch (mRoundingMode) {
					case None:
						// None					
						break;
					case OneMicroMeter:
		    			value = roundToNearest(value, 0.2);
		    			break;
					case FiveMicroMeter:
		    			value = roundToNearest(value, 1);
						break;
					case TenMicroMeter:
		    			value = roundToNearest(value, 2);
						break;
					case TwentyMicroMeter:
		    			value = roundToNearest(value, 4);
						break;					
					}					
	    			buffer.append(decimalFormat_5_1.format(value));
	    			buffer.append("\"");
	    			break;
	    		case Gradian_3_3:
	    			value = Unit.convertTo(value, Unit.GON);
	    			buffer.append(decimalFormat_3_3.format(value));
	    			break;
	    		case Degree_3_3D:
	    			value = Unit.convertTo(value, Unit.Degree);
	    			buffer.append(decimalFormat_3_3.format(value));
	    			buffer.append("°");
	    			break;
	    		case ArtilleryPromille_3_2:
	    			value = Unit.convertTo(value, Unit.ArtilleryPromille);
	    			buffer.append(decimalFormat_3_2.format(value));
	    			break;
	    		case Promille_3_2:
	    			value = Unit.convertTo(value, Unit.Promille);
	    			buffer.append(decimalFormat_3_2.format(value));
	    			break;
	    	}
	    	
		}

    	// The check reads the buffer's first character and the value after conversion; a NaN input
    	// stays NaN, so its placeholder gets no sign.
    	if (mForceSign && buffer.length() > 0 && buffer.charAt(0) != '-' && !Double.isNaN(value)) {
    		buffer.insert(0, '+');
    	} 

    	return buffer;
	}

	@Override
	public StringBuffer format(long value, StringBuffer buffer, FieldPosition field) {
		
		return buffer;
	}

	@Override
	public Number parse(String string, ParsePosition position) {
		
		return null;
	}

}
