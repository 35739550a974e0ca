/*
 * Pairs each device-family constant with an integer code and converts in both directions.
 * getFromNumber finds the constant for a number received as an int, and getDeviceCode returns the
 * number for a constant.
 */
package com.galsator.library.wybus.devices;

public enum DEVICE_CODE {

	None( 0 ),
	BlueMeter( 2 ),
	BlueTC( 4 ),
	BlueLevel( 6 ),
	ZeroPlus( 8 ),
	MiniLevelNT( 10 ),
	Zeromatic21_X( 12 ),
	Zeromatic21_Y( 14 ),
	Zeromatic22_X( 16 ),
	Zeromatic22_Y( 18 ),
	ClinoPlus( 20 ),
	BlueClino( 22 ),
	BlueMeterSigma( 24 ),
	/**
	 * The odd codes are declared after the even ones, so ordinal() does not match the code. Use
	 * getDeviceCode instead.
	 */
	NivelSWISS_D( 1 ),
	BlueCUBE_X( 3 ),
	BlueCUBE_Y( 5 ),
	BlueCUBE_Z( 7 ),
	CubeTRONIC_X( 9 ),
	CubeTRONIC_Y( 11 ),
	CubeTRONIC_Z( 13 ),
	BlueLEVEL2D_X( 15 ),
	BlueLEVEL2D_Y( 17 );

	private int	mDeviceCode;

	private DEVICE_CODE( int deviceCode ) {
		mDeviceCode = deviceCode;
	}

	public int getDeviceCode() {
		return mDeviceCode;
	}

	/**
	 * The switch repeats the constructor values, so a new constant needs a matching case here.
	 * Numbers not listed, such as 19, 21, 23, negatives and anything above 24, match no case.
	 */
	public static DEVICE_CODE getFromNumber( int deviceCode ) {

		DEVICE_CODE result = null;

		switch ( deviceCode ) {
		case 0:
			result = None;
			break;
		case 1:
			result = NivelSWISS_D;
			break;
		case 2:
			result = BlueMeter;
			break;
		case 3:
			result = BlueCUBE_X;
			break;
		case 4:
			result = BlueTC;
			break;
		case 5:
			result = BlueCUBE_Y;
			break;
		case 6:
			result = BlueLevel;
			break;
		case 7:
			result = BlueCUBE_Z;
			break;
		case 8:
			result = ZeroPlus;
			break;
		case 9:
			result = CubeTRONIC_X;
			break;
		case 10:
			result = MiniLevelNT;
			break;
		case 11:
			result = CubeTRONIC_Y;
			break;
		case 12:
			result = Zeromatic21_X;
			break;
		case 13:
			result = CubeTRONIC_Z;
			break;
		case 14:
			result = Zeromatic21_Y;
			break;
		case 15:
			result = BlueLEVEL2D_X;
			break;
		case 16:
			result = Zeromatic22_X;
			break;
		case 17:
			result = BlueLEVEL2D_Y;
			break;
		case 18:
			result = Zeromatic22_Y;
			break;
		case 20:
			result = ClinoPlus;
			break;
		case 22:
			result = BlueClino;
			break;
		case 24:
			result = BlueMeterSigma;
			break;
		}
		// Returns null when the number matched no case, so callers must handle null.
		return result;
	}
}
