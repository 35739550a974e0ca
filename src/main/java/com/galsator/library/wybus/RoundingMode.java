/*
 * Rounding steps for AngleFormatCompact; Degree_5_1S reuses them as arc-second steps.
 */
package com.galsator.library.wybus;

public enum RoundingMode {
	None,
	OneMicroMeter,
	FiveMicroMeter,
	TenMicroMeter,
	TwentyMicroMeter
}
