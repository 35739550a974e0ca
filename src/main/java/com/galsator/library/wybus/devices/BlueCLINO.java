/*
 * Sets up a single-axis bus device with a 20 mm/m range and 1 µm/m resolution. Its rounding mode
 * and zoom-level limits are then chosen from the device ID held by the base class.
 */
package com.galsator.library.wybus.devices;

import com.galsator.library.wybus.RoundingMode;
import com.galsator.library.wybus.Unit;

public class BlueCLINO extends WyBusDevice {

	protected RoundingMode	mRoundingMode	= RoundingMode.None;

	protected BlueCLINO( long id, int address ) {
		super( id, address, 1 );
		mDeviceCode = DEVICE_CODE.BlueClino;
		mRange = Unit.convertFrom( 20.0, Unit.MillimeterProMeter );
		mResolution = Unit.convertFrom( 1.0, Unit.MicroMeterProMeter );
	}

	public boolean isHighPrecision() {
		return mDeviceId == DEVICE_ID.BlueCLINOHP;
	}

	@Override
	public RoundingMode getRoundingMode() {
		// None marks "not yet chosen". The mode is worked out on the first call from mDeviceId and
		// then cached, so the ID must be set before that call.
		if ( mRoundingMode == RoundingMode.None ) {
			switch ( mDeviceId ) {
			case BlueCLINOHP:
				mRoundingMode = RoundingMode.FiveMicroMeter;
				// For this one serial number, the high-precision rounding of five micrometres is
				// replaced by one micrometre.
				if ( mSerialNumber.contentEquals( "O5538" ) ) {
					mRoundingMode = RoundingMode.OneMicroMeter;
					logInfo( "Set rounding mode one micro meter" );
				}
				break;
			case BlueCLINO10Deg:
				mRoundingMode = RoundingMode.TenMicroMeter;
				break;
			default:
				mRoundingMode = RoundingMode.TwentyMicroMeter;
				break;
			}
		}
		return mRoundingMode;
	}

	@Override
	public int getUpperZoomLevelLimit() {
		// The upper limit is 15, or 14 for the high-precision ID.
		int zoomLevel = 15;
		switch ( mDeviceId ) {
		case BlueCLINOHP:
			zoomLevel = 14;
			break;
		}

		return zoomLevel;
	}

	@Override
	public int getLowerZoomLevelLimit() {
		// The lower limit is 2, but 0 for the high-precision ID and 1 for BlueCLINO10Deg.
		int zoomLevel = 2;
		switch ( mDeviceId ) {
		case BlueCLINOHP:
			zoomLevel = 0;
			break;
		case BlueCLINO10Deg:
			zoomLevel = 1;
			break;
		}

		return zoomLevel;
	}

	/*
	 * (non-Javadoc)
	 * @see com.galsator.library.wybus.devices.WyBusDevice#hasSiblingDevice(int)
	 */
	@Override
	public boolean hasSiblingDevice( int subAddress ) {
		// This device has no sibling at any sub-address.
		return false;
	}

}
