/*
 * Formats an angle held as a double into fixed-width text for the current DisplayUnit. The
 * milliradian cases scale by 1000; the other cases convert through Unit.convertTo, then apply a
 * DecimalFormat, in some units after snapping to a grid chosen by mRoundingMode. Infinite and NaN
 * inputs become a fixed placeholder of nines per unit. After the switch, a '+' is inserted in
 * front of any non-NaN result that does not already start with '-', so such results always begin
 * with a sign character.
 */
package com.galsator.library.wybus;

import android.os.Build;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

public class AngleFormat extends NumberFormat {
    private static final long serialVersionUID = 3401207395337896867L;
	private DisplayUnit displayUnit;
	/**
	 * Only five units read this: Degree_2D_2M_2S, Degree_5_1S, Millimeter_3_3, Inch10Inch_2_5 and
	 * Inch12Inch_2_5; None leaves values unsnapped. This is the package's own RoundingMode, not
	 * the java.math one used for the truncating formats.
	 */
	private RoundingMode mRoundingMode = RoundingMode.None;

	/**
	 * Shared by all instances; each pattern fixes the number of decimals. The 3_2 and 4_2 patterns
	 * are identical, as are the 4_0 and 6_0 patterns.
	 */
	protected static final DecimalFormat decimalFormat_2_4 = new DecimalFormat("0.0000");
	protected static final DecimalFormat decimalFormat_2_5 = new DecimalFormat("0.00000");
	protected static final DecimalFormat decimalFormat_3_3 = new DecimalFormat("0.000");
	protected static final DecimalFormat decimalFormat_3_2 = new DecimalFormat("0.00");
	protected static final DecimalFormat decimalFormat_4_2 = new DecimalFormat("0.00");
	protected static final DecimalFormat decimalFormat_5_1 = new DecimalFormat("0.0");
	protected static final DecimalFormat decimalFormat_2_0 = new DecimalFormat("00");
	protected static final DecimalFormat decimalFormat_4_0 = new DecimalFormat("0");
	protected static final DecimalFormat decimalFormat_6_0 = new DecimalFormat("0");

    static {
		// setRoundingMode is only called on API level 9 and above; below that, these three formats
		// keep DecimalFormat's default half-even rounding instead of truncating toward zero.
		if (Build.VERSION.SDK_INT >= 9) {
			decimalFormat_2_0.setRoundingMode(java.math.RoundingMode.DOWN);
			decimalFormat_4_0.setRoundingMode(java.math.RoundingMode.DOWN);
			decimalFormat_6_0.setRoundingMode(java.math.RoundingMode.DOWN);
		}
    }

	public AngleFormat(final DisplayUnit displayUnit) {
		this.setDisplayUnit(displayUnit);
	}

	public void setDisplayUnit(final DisplayUnit displayUnit) {
		this.displayUnit = displayUnit;
	}
	
	public void setRoundingMode(final RoundingMode roundingMode) {
		mRoundingMode = roundingMode;
	}

	private double roundToNearest(final double value, final double nearTo) {
		// Math.round breaks ties toward positive infinity, so -2.5 steps become -2:
		// roundToNearest(-0.0125, 0.005) gives -0.01. Results can carry binary error, which the
		// fixed-decimal formats hide.
		return Math.round(value / nearTo) * nearTo;
	}

	@Override
	public StringBuffer format(final double number, StringBuffer toAppendTo, final FieldPosition pos) {
		double d;
		// The sign check at the end reads and inserts at index 0 of the whole buffer, so a passed
		// buffer is expected to start empty.
		if (toAppendTo == null) {
			toAppendTo = new StringBuffer();
		}
		// Negative infinity gets its '-' here, before the placeholder; positive infinity gets '+'
		// from the final check, and NaN stays unsigned.
		if (number == Double.NEGATIVE_INFINITY) {
			toAppendTo.append('-');
		}
		switch (this.displayUnit) {

			case MilliRad_3_3:
				if (Double.isInfinite(number) || Double.isNaN(number)) {
					toAppendTo.append("999.999");
				} else {
					d = number * 1000;
					toAppendTo.append(decimalFormat_3_3.format(d));
				}
				break;

			case MilliRad_4_2:
				if (Double.isInfinite(number) || Double.isNaN(number)) {
					toAppendTo.append("9999.99");
				} else {
					d = number * 1000;
					toAppendTo.append(decimalFormat_4_2.format(d));
				}
				break;

			case Degree_3_3D:
				if (Double.isInfinite(number) || Double.isNaN(number)) {
					toAppendTo.append("999.999");
				} else {
					d = Unit.convertTo(number, Unit.Degree);
					toAppendTo.append(decimalFormat_3_3.format(d));
					toAppendTo.append("°");
				}
				break;

			case Degree_4M_2S:
				if (Double.isInfinite(number) || Double.isNaN(number)) {
					toAppendTo.append("9999.99\"");
				} else {
					// Minutes of arc, rounded to whole seconds, with the whole part truncated.
					// Taking abs keeps the seconds positive for negative angles. Example: 0.0125°
					// = 0.75' gives 0'45".
					d = Math.rint(Unit.convertTo(number, Unit.Degree) * 3600) / 60; // 4 Ziffern
					// The count is whole and non-negative, so % 60 yields 0 to 59.
					final double seconds = Math.abs(Math.rint(d * 60)) % 60;
					toAppendTo.append(decimalFormat_4_0.format(d)).append("'").append(decimalFormat_2_0.format(seconds)).append("\"");
				}
				break;

			case Degree_2D_2M_2S:
				if (Double.isInfinite(number) || Double.isNaN(number)) {
					toAppendTo.append("99°99'99\"");
				} else {
					d = Unit.convertTo(number, Unit.Degree);
					// Rounding to whole seconds before the truncating formats run keeps values
					// just below a whole second from losing one. Minutes and seconds are taken
					// from the positive whole-second count, so no remainder falls just below one.
					double wholeSeconds = Math.abs(Math.rint(d * 3600));
					// The count snaps to 5" or 2" steps; other modes keep whole seconds. Snapping
					// the whole count carries 60" into the minutes and degrees.
					switch (mRoundingMode) {
						case TwentyMicroMeter: {
							wholeSeconds = this.roundToNearest(wholeSeconds, 5.0);
							break;
						}
						case TenMicroMeter: {
							wholeSeconds = this.roundToNearest(wholeSeconds, 2.0);
							break;
						}
						default:
							break;
					}
					// With TwentyMicroMeter, 12.34567° is 44444.41", rounded to 44444 and snapped
					// to 44445. Degrees truncate to 12, minutes are 740 % 60 = 20 and seconds are
					// 45, giving +12°20'45".
					d = Math.copySign(wholeSeconds, d) / (60 * 60); // Whole seconds, in degrees
					final double minutes = Math.floor(wholeSeconds / 60) % 60;
					final double seconds = wholeSeconds % 60;
					toAppendTo.append(decimalFormat_2_0.format(d)).append("°").append(decimalFormat_2_0.format(minutes)).append("'").append(decimalFormat_2_0.format(seconds)).append("\"");
				}
				break;

			case Degree_2D_2M:
				if (Double.isInfinite(number) || Double.isNaN(number)) {
					toAppendTo.append("99.99");
				} else {
					d = Unit.convertTo(number, Unit.Degree);
					d = Math.rint(d * 60) / 60; // Round to whole minutes
					final double minutes = Math.abs((d % 1.0d) * 60); // Modulo zum Rest holen
					// Degrees are truncated by the DOWN format and minutes come from the
					// fractional part: 10.25° becomes 615 minutes, then "10" and 0.25 × 60 = 15,
					// giving +10°15'.
					toAppendTo.append(decimalFormat_2_0.format(d)).append("°").append(decimalFormat_2_0.format(minutes)).append("'");
				}
				break;

			case Degree_5_1S:
				if (Double.isInfinite(number) || Double.isNaN(number)) {
					toAppendTo.append("99999.9\"");
				} else {
					// Converted to seconds of arc; the modes snap to 1", 0.2", 2" or 4" before one
					// decimal is shown. For example, 12.7" with TenMicroMeter gives 6.35, which
					// rounds to 6 steps and prints as +12.0".
					d = Unit.convertTo(number, Unit.Degree) * 3600; // (60x60)
					switch (mRoundingMode) {
						case FiveMicroMeter: {
							d = this.roundToNearest(d, 1.0);
							break;
						}
						case OneMicroMeter: {
							d = this.roundToNearest(d, 0.2);
							break;
						}
						case TenMicroMeter: {
							d = this.roundToNearest(d, 2.0);
							break;
						}
						case TwentyMicroMeter: {
							d = this.roundToNearest(d, 4.0);
							break;
						}
						default:
							break;
					}
					toAppendTo.append(decimalFormat_5_1.format(d)).append("\"");
				}
				break;

			case Degree_6S:
				if (Double.isInfinite(number) || Double.isNaN(number)) {
					toAppendTo.append("999999\"");
				} else {
					d = Unit.convertTo(number, Unit.Degree) * 3600; // (60x60)
					// The DOWN format truncates toward zero, so 59.9" prints as 59".
					toAppendTo.append(decimalFormat_6_0.format(d)).append("\"");
				}
				break;

			case Promille_3_2:
				if (Double.isInfinite(number) || Double.isNaN(number)) {
					toAppendTo.append("999.99");
				} else {
					d = Unit.convertTo(number, Unit.Promille);
					toAppendTo.append(decimalFormat_3_2.format(d));
				}
				break;

			case ArtilleryPromille_3_2:
				if (Double.isInfinite(number) || Double.isNaN(number)) {
					toAppendTo.append("999.99");
				} else {
					d = Unit.convertTo(number, Unit.ArtilleryPromille);
					toAppendTo.append(decimalFormat_3_2.format(d));
				}
				break;

			case Gradian_3_3:
				if (Double.isInfinite(number) || Double.isNaN(number)) {
					toAppendTo.append("999.999");
				} else {
					d = Unit.convertTo(number, Unit.GON);
					toAppendTo.append(decimalFormat_3_3.format(d));
				}
				break;

			case Millimeter_2_4:
				if (Double.isInfinite(number) || Double.isNaN(number)) {
					toAppendTo.append("99.9999");
				} else {
					d = Unit.convertTo(number, Unit.MillimeterProMeter);
					toAppendTo.append(decimalFormat_2_4.format(d));
				}
				break;

			case Millimeter_3_3:
				if (Double.isInfinite(number) || Double.isNaN(number)) {
					toAppendTo.append("999.999");
				} else {
					d = Unit.convertTo(number, Unit.MillimeterProMeter);

					// Snaps to steps of 0.005, 0.01 or 0.02; OneMicroMeter and None keep the
					// converted value. For example, 1.2345 with FiveMicroMeter gives round(246.9)
					// = 247 steps, printed as 1.235.
					switch (mRoundingMode) {
						case FiveMicroMeter: {
							d = this.roundToNearest(d, 0.005);
							break;
						}
						case TenMicroMeter: {
							d = this.roundToNearest(d, 0.01);
							break;
						}
						case TwentyMicroMeter: {
							d = this.roundToNearest(d, 0.02);
							break;
						}
						default:
							break;
					}

					toAppendTo.append(decimalFormat_3_3.format(d));
				}
				break;

			case Millimeter_4_2:
				if (Double.isInfinite(number) || Double.isNaN(number)) {
					toAppendTo.append("9999.99");
				} else {
					d = Unit.convertTo(number, Unit.MillimeterProMeter);
					toAppendTo.append(decimalFormat_4_2.format(d));
				}
				break;

			case Inch10Inch_2_5:
				if (Double.isInfinite(number) || Double.isNaN(number)) {
					toAppendTo.append("99.99999");
				} else {
					d = Unit.convertTo(number, Unit.InchPro10Inch);
					// Unlike Millimeter_3_3, OneMicroMeter is honoured here with a 0.00001 step,
					// the smallest the five-decimal pattern shows.
					switch ( mRoundingMode ) {
						case FiveMicroMeter: {
							d = this.roundToNearest(d, 0.00005);
							break;
						}
						case TenMicroMeter: {
							d = this.roundToNearest(d, 0.00010);
							break;
						}
						case TwentyMicroMeter: {
							d = this.roundToNearest(d, 0.00020);
							break;
						}
						case OneMicroMeter: {
							d = this.roundToNearest(d, 0.00001);
							break;
						}
						default:
							break;
					}
					toAppendTo.append(decimalFormat_2_5.format(d));
				}
				break;

			case Inch12Inch_2_5:
				if (Double.isInfinite(number) || Double.isNaN(number)) {
					toAppendTo.append("99.99999");
				} else {
					d = Unit.convertTo(number, Unit.InchPro12Inch);
					switch ( mRoundingMode ) {
						case FiveMicroMeter: {
							d = this.roundToNearest(d, 0.00005);
							break;
						}
						case TenMicroMeter: {
							d = this.roundToNearest(d, 0.00010);
							break;
						}
						case TwentyMicroMeter: {
							// The TwentyMicroMeter step here is 0.00025, where Inch10Inch_2_5 uses
							// 0.00020; the other steps match.
							d = this.roundToNearest(d, 0.00025);
							break;
						}
						case OneMicroMeter: {
							d = this.roundToNearest(d, 0.00001);
							break;
						}
						default:
							break;
					}
					toAppendTo.append(decimalFormat_2_5.format(d));
				}
				break;

		}

		// NaN is excluded, so its placeholder stays unsigned; everything else, including zero and
		// the positive-infinity placeholder, gets '+' unless DecimalFormat already wrote a '-'.
		if (toAppendTo.charAt(0) != '-' && !Double.isNaN(number)) {
			toAppendTo.insert(0, '+');
		}
		return toAppendTo;
	}

	@Override
	public StringBuffer format(final long number, final StringBuffer toAppendTo, final FieldPosition pos) {
		return toAppendTo;
	}

	@Override
	public Number parse(final String string, final ParsePosition position) {
		return null;
	}

}
