/*
 * Sets up a single-axis bus device on sub-address 1 with a 20 mm/m range and 1 µm/m resolution.
 * The device ID decides whether it counts as high precision, which sets its rounding and zoom
 * limits.
 */
package com.galsator.library.wybus.devices;

import com.galsator.library.wybus.RoundingMode;
import com.galsator.library.wybus.Unit;

public class BlueLEVEL extends WyBusDevice {

	public BlueLEVEL( long id, int address ) {
		super( id, address, 1 );
		mDeviceCode = DEVICE_CODE.BlueLevel;
		mSubAddress = 1;
		mRange = Unit.convertFrom( 20.0, Unit.MillimeterProMeter );
		mResolution = Unit.convertFrom( 1.0, Unit.MicroMeterProMeter );
	}

	@Override
	public RoundingMode getRoundingMode() {
		// The default is five micrometres. Only the DEVICE_ID.BlueLEVEL ID gets one micrometre.
		RoundingMode resultRoundingMode = RoundingMode.FiveMicroMeter;
		switch ( mDeviceId ) {
		case BlueLEVEL:
			resultRoundingMode = RoundingMode.OneMicroMeter;
			break;
		}

		return resultRoundingMode;
	}

	public boolean isHighPrecision() {
		return mDeviceId == DEVICE_ID.BlueLEVEL;
	}

	/*
	 * (non-Javadoc)
	 * @see com.galsator.library.wybus.devices.WyBusDevice#hasSiblingDevice(int)
	 */
	@Override
	public boolean hasSiblingDevice( int subAddress ) {
		return false;
	}

	@Override
	public int getUpperZoomLevelLimit() {
		// High precision allows zoom levels 0..10, other IDs 1..9.
		return this.isHighPrecision() ? 10 : 9;
	}

	@Override
	public int getLowerZoomLevelLimit() {
		return this.isHighPrecision() ? 0 : 1;
	}
}
