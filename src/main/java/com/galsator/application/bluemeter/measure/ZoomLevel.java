/*
 * Keeps one process-wide zoom index that selects a step width from a per-unit table. The index
 * starts from the stored preference, and every change through zoomIn, zoomOut or setZoomLevel is
 * clamped to the device's limits and written back to preferences. The table row is picked from the
 * global default display unit on each lookup, so switching units changes the returned values
 * without touching the index. getStepWidth returns the table entry, and getZoomValue returns that
 * entry times the divider count.
 */
package com.galsator.application.bluemeter.measure;

import android.util.Log;

import com.galsator.application.bluemeter.PreferencesActivity;
import com.galsator.library.wybus.DisplayUnit;
import com.galsator.library.wybus.devices.WyBusDevice;

public class ZoomLevel {
	public static final int DEFAULT_DIVIDER_COUNT = 5;
	public static final double DEFAULT_STEP_WIDTH  = 0.0002;

	private static final int ZOOM_UNIT_RADIAN = 0;
	private static final int ZOOM_UNIT_DEGREES = 1;
	private static final int ZOOM_UNIT_MILLIMETER = 2;
	private static final int ZOOM_UNIT_INCH_TEN_INCH = 3;
	private static final int ZOOM_UNIT_INCH_TWELVE_INCH = 4;
	private static final int ZOOM_UNIT_DEG_MIN_SEC = 5;
	private static final int ZOOM_UNIT_GON = 6;
	private static final int ZOOM_UNIT_ARTILLERY_PROMILLE = 7;

	/**
	 * Eight rows indexed by the ZOOM_UNIT_ constants, each with 17 ascending entries, so a higher
	 * index means a wider step. The millimeter and inch-per-ten-inch rows are identical.
	 */
	private static final double[][] ZOOM_LEVELS = {
			// Level results with devider count 5
			{5e-06, 1e-05, 2e-05, 5e-05, 0.0001, 0.0002, 0.0005, 0.001, 0.002, 0.005, 0.01, 0.02, 0.05, 0.1, 0.2, 0.5, 1.0}, // RAD
			{3.490659e-06, 8.726646e-06, 1.7453293e-05, 3.4906585e-05, 8.7266463e-05, 0.000174532925, 0.00034906585, 0.000872664626, 0.001745329252, 0.003490658504, 0.00872664626, 0.01745329252, 0.03490658504, 0.0872664626, 0.174532925199, 0.349065850399, 0.872664625997}, // DEG [°]
			{5e-06, 1e-05, 2e-05, 5e-05, 0.0001, 0.000199999997, 0.000499999958, 0.000999999667, 0.001999997333, 0.004999958334, 0.009999666687, 0.019997333973, 0.049958395722, 0.099668652491, 0.19739555985, 0.463647609001, 0.785398163397}, // Millimeter -> in angle as distance
			{5e-06, 1e-05, 2e-05, 5e-05, 0.0001, 0.000199999997, 0.000499999958, 0.000999999667, 0.001999997333, 0.004999958334, 0.009999666687, 0.019997333973, 0.049958395722, 0.099668652491, 0.19739555985, 0.463647609001, 0.785398163397}, // Inch per 10 inch -> in angle as distance
			{4.166667e-06, 8.333333e-06, 1.6666667e-05, 4.1666667e-05, 8.3333333e-05, 0.000166666665, 0.000416666643, 0.00083333314, 0.001666665123, 0.004166642554, 0.00833314044, 0.016665123714, 0.041642579099, 0.083141231888, 0.165148677415, 0.3947911197, 0.694738276197}, // Inch per 12 inch -> in angle as distance
			{2.424068e-06, 4.848137e-06, 9.696274e-06, 2.4240684e-05, 4.8481368e-05, 0.000145444104, 0.000290888209, 0.000581776417, 0.001454441043, 0.002908882087, 0.00872664626, 0.01745329252, 0.03490658504, 0.0872664626, 0.174532925199, 0.349065850399, 0.872664625997}, // °'"
			{3.141593e-06, 7.853982e-06, 1.5707963e-05, 3.1415927e-05, 7.8539816e-05, 0.000157079633, 0.000314159265, 0.000785398163, 0.001570796327, 0.003141592654, 0.007853981634, 0.015707963268, 0.031415926536, 0.07853981634, 0.157079632679, 0.314159265359, 0.785398163397}, // GON [gon] (in rad)
			{4.908739e-06, 9.817477e-06, 1.9634954e-05, 4.9087385e-05, 9.817477e-05, 0.000196349541, 0.000490873852, 0.000981747704, 0.001963495408, 0.004908738521, 0.009817477042, 0.019634954085, 0.049087385212, 0.098174770425, 0.196349540849, 0.490873852123, 0.981747704247}, // Artillery promille [mils] (in rad)
	};

	/**
	 * Static and read once when the class loads; it is shared by every caller and every device.
	 */
	private static int mZoomLevel = PreferencesActivity.getLastZoomLevel();

	/**
	 * The upper limit is checked first, so if a device reports a lower limit above its upper
	 * limit, the result is the lower limit. Only these limits bound the index, and the table
	 * lookups assume it stays within 0 to 16.
	 */
	public static void validateZoomLevel(final WyBusDevice wyBusDevice) {
		if (ZoomLevel.mZoomLevel > wyBusDevice.getUpperZoomLevelLimit()) {
			ZoomLevel.mZoomLevel = wyBusDevice.getUpperZoomLevelLimit();
		}
		if (ZoomLevel.mZoomLevel < wyBusDevice.getLowerZoomLevelLimit()) {
			ZoomLevel.mZoomLevel = wyBusDevice.getLowerZoomLevelLimit();
		}
	}

	public static int zoomOut(final WyBusDevice wyBusDevice) {
		// Stepping up the ascending table selects a larger step width, and zoomIn steps down to a
		// smaller one. The clamped value, not the raw increment, is what gets stored and returned.
		++ZoomLevel.mZoomLevel;
		validateZoomLevel(wyBusDevice);
		PreferencesActivity.storeLastZoomLevel(ZoomLevel.mZoomLevel);
		logInfo("Zoom in: " + ZoomLevel.mZoomLevel);
		return ZoomLevel.mZoomLevel;
	}

	public static int zoomIn(final WyBusDevice wyBusDevice) {
		--ZoomLevel.mZoomLevel;
		validateZoomLevel(wyBusDevice);
		PreferencesActivity.storeLastZoomLevel(ZoomLevel.mZoomLevel);
		logInfo("Zoom out: " + ZoomLevel.mZoomLevel);
		return ZoomLevel.mZoomLevel;
	}

	public static int setZoomLevel(final WyBusDevice wyBusDevice, final int zoomLevel) {
		ZoomLevel.mZoomLevel = zoomLevel;
		validateZoomLevel(wyBusDevice);
		PreferencesActivity.storeLastZoomLevel(ZoomLevel.mZoomLevel);
		logInfo("Zoom level set to: " + ZoomLevel.mZoomLevel);
		return ZoomLevel.mZoomLevel;
	}

	public static int getZoomLevel(final WyBusDevice wyBusDevice) {
		return ZoomLevel.mZoomLevel;
	}

	private static double[] getZoomLevelArray() {
		// Get proper zoom level array
		double[] zoomLevelArray;

		// Only the default display unit decides the row, not the device passed to the zoom
		// methods. Promille_3_2 shares the millimeter row.
		switch (DisplayUnit.getDefaultDisplayUnit()) {
			case MilliRad_3_3:
			case MilliRad_4_2:
				zoomLevelArray = ZOOM_LEVELS[ZOOM_UNIT_RADIAN];
				break;

			case Degree_3_3D:
				zoomLevelArray = ZOOM_LEVELS[ZOOM_UNIT_DEGREES];
				break;

			case Millimeter_2_4:
			case Millimeter_3_3:
			case Millimeter_4_2:
			case Promille_3_2:
				zoomLevelArray = ZOOM_LEVELS[ZOOM_UNIT_MILLIMETER];
				break;

			case Inch10Inch_2_5:
				zoomLevelArray = ZOOM_LEVELS[ZOOM_UNIT_INCH_TEN_INCH];
				break;

			case Inch12Inch_2_5:
				zoomLevelArray = ZOOM_LEVELS[ZOOM_UNIT_INCH_TWELVE_INCH];
				break;

			case Degree_2D_2M:
			case Degree_2D_2M_2S:
			case Degree_5_1S:
			case Degree_6S:
			case Degree_4M_2S:
				zoomLevelArray = ZOOM_LEVELS[ZOOM_UNIT_DEG_MIN_SEC];
				break;

			case Gradian_3_3:
				zoomLevelArray = ZOOM_LEVELS[ZOOM_UNIT_GON];
				break;

			case ArtilleryPromille_3_2:
				zoomLevelArray = ZOOM_LEVELS[ZOOM_UNIT_ARTILLERY_PROMILLE];
				break;

			// Any other unit is logged and falls back to the radian row.
			default:
				Log.e("ZoomLevel", "Unknown zoom unit detected: " + DisplayUnit.getDefaultDisplayUnit().getUnit().toString());
				zoomLevelArray = ZOOM_LEVELS[ZOOM_UNIT_RADIAN];
				break;
		}
		return zoomLevelArray;
	}

	public static int getZoomLevelCount() {
		return getZoomLevelArray().length;
	}

	public static double getZoomValue() {
		return ZoomLevel.getZoomValue(ZoomLevel.mZoomLevel);
	}

	private static double getZoomValue(final int zoomLevel) {
		// On the radian row, level 5 gives 0.0002 × 5 = 0.001.
		return ZoomLevel.getZoomLevelArray()[zoomLevel] * getDividerCount();
	}

	public static double getMaxZoomValue() {
		int zoomLevel = getZoomLevelCount()-1;
		// Walks down from the last index to the first non-NaN entry. No entry in the table is NaN,
		// so the first pass returns, for example 1.0 × 5 = 5.0 on the radian row, whatever the
		// device's upper limit is.
		while (true) {
			double zoomValue = getZoomValue(zoomLevel--);
			if (!Double.isNaN(zoomValue)) {
				return zoomValue;
			}
		}
	}

	public static int getDividerCount() {
		return DEFAULT_DIVIDER_COUNT;
	}

	public static double getStepWidth() {
		// The bare table entry, without the divider multiplier; getZoomValue is this value times
		// getDividerCount.
		return ZoomLevel.getZoomLevelArray()[mZoomLevel];
	}

	private static void logInfo(final String info) {
		Log.i("ZoomLevel", info);
	}
}
