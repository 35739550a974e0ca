/*
 * Lists the layouts that angle formatting can use, each tied to the Unit it converts to.
 * getSampleString formats a fixed example through AngleFormat so a layout can be previewed. A
 * static default display unit is shared by all callers through its setter and getter.
 */
package com.galsator.library.wybus;

public enum DisplayUnit {
	Millimeter_4_2(Unit.MillimeterProMeter),
	Millimeter_3_3(Unit.MillimeterProMeter),
	Millimeter_2_4(Unit.MillimeterProMeter),
	Inch10Inch_2_5(Unit.InchPro10Inch),
	Inch12Inch_2_5(Unit.InchPro12Inch),
	MilliRad_4_2(Unit.MilliRad),	
	MilliRad_3_3(Unit.MilliRad),
	ArtilleryPromille_3_2(Unit.ArtilleryPromille),
	Promille_3_2(Unit.Promille),
	Degree_3_3D(Unit.Degree),
	Degree_2D_2M(Unit.Degree),
	Degree_2D_2M_2S(Unit.Degree),
	Degree_4M_2S(Unit.Degree),
	Degree_6S(Unit.Degree),
	Degree_5_1S(Unit.Degree),
	Gradian_3_3(Unit.GON);
	
	private Unit unit;
	/**
	 * Starts as Degree_2D_2M_2S and is changed only by setDefaultDisplayUnit.
	 */
	private static DisplayUnit mDefaultDisplayUnit = Degree_2D_2M_2S;
	
	private DisplayUnit(Unit unit) {
		this.unit = unit;
	}
	
	public Unit getUnit() {
		return unit;
	}
	
	/**
	 * Builds a preview from a fixed value given in the display unit. For example, 12.5791667
	 * degrees is 12°34'45", 20.5822222 is 1234'56", 34.2933333 is 123456" and 3.4293333 is
	 * 12345.6". Units not listed, such as ArtilleryPromille_3_2, preview an angle of 0.
	 */
	public String getSampleString() {
		double sampleAngle = 0.0;
		switch (this) {
		case Degree_3_3D:
		case Gradian_3_3:
		case Inch10Inch_2_5:
		case Inch12Inch_2_5:
		case MilliRad_3_3:
		case MilliRad_4_2:
		case Millimeter_2_4:
		case Millimeter_3_3:
		case Millimeter_4_2:
		case Promille_3_2:
			// The metric, inch, milliradian, promille, gradian and decimal-degree layouts all
			// preview the same number, 123.456789, in their own unit.
			sampleAngle = Unit.convertFrom(123.456789, unit);
			break;
		case Degree_2D_2M:
		case Degree_2D_2M_2S:
			sampleAngle = Unit.convertFrom(12.579166666666666, unit);
			break;
		case Degree_4M_2S:
			sampleAngle = Unit.convertFrom(20.582222222222220, unit);
			break;
		case Degree_6S:
			sampleAngle = Unit.convertFrom(34.29333333333334, unit);
			break;
		case Degree_5_1S:
			sampleAngle = Unit.convertFrom(3.429333333333333, unit);
			break;
		default:
			break;

		}
			
		
		return new AngleFormat(this).format(sampleAngle); 
	}
	
	public static void setDefaultDisplayUnit(DisplayUnit displayUnit) {
		mDefaultDisplayUnit = displayUnit;
	}
	
	public static DisplayUnit getDefaultDisplayUnit() {
		return mDefaultDisplayUnit;
	}
	
}
