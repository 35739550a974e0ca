/*
 * Models one axis of a two-axis device, with a separate instance for each axis. High precision is
 * read from the device ID and sets the resolution, the rounding and the zoom limits.
 */
package com.galsator.library.wybus.devices;

import com.galsator.library.wybus.RoundingMode;
import com.galsator.library.wybus.Unit;

public class BlueLEVEL2D extends WyBusDevice {

	protected BlueLEVEL2D( long id, int address, int subAddress ) {
		super( id, address, 2 );

		// Any sub-address other than AXIS_X is treated as the Y axis.
		if ( subAddress == AXIS_X ) {
			mDeviceCode = DEVICE_CODE.BlueLEVEL2D_X;
		} else {
			mDeviceCode = DEVICE_CODE.BlueLEVEL2D_Y;
		}
		mSubAddress = subAddress;
		mRange = Unit.convertFrom( 5.0, Unit.Degree );
		// The resolution is fixed here from mDeviceId as the base constructor left it. A later
		// change of the ID does not update it.
		if ( this.isHighPrecision() ) {
			mResolution = Unit.convertFrom( 1.0, Unit.MicroMeterProMeter );
		} else {
			mResolution = Unit.convertFrom( 5.0, Unit.MicroMeterProMeter );
		}
	}

	@Override
	public String getDeviceTypeName() {
		String descr = "";

		// Unlike getShortString, a space comes before the axis letter, for example base name + "
		// X".
		if ( mDeviceCode == DEVICE_CODE.BlueLEVEL2D_X ) {
			descr = super.getDeviceTypeName() + " X";
		} else if ( mDeviceCode == DEVICE_CODE.BlueLEVEL2D_Y ) {
			descr = super.getDeviceTypeName() + " Y";
		} else {
			descr = super.getDeviceTypeName();
		}
		return descr;
	}

	@Override
	public RoundingMode getRoundingMode() {
		// High-precision units report RoundingMode.None; all others report five micrometres.
		return this.isHighPrecision() ? RoundingMode.None : RoundingMode.FiveMicroMeter;
	}

	public boolean isHighPrecision() {
		return mDeviceId == DEVICE_ID.BlueLEVEL2DHP;
	}

	@Override
	public boolean equals( Object o ) {
		// Equality also requires the same axis code.
		return super.equals( o ) && ( ( (BlueLEVEL2D) o ).mDeviceCode == mDeviceCode );
	}

	@Override
	public String getShortString() {
		String shortString = "";

		// The constructor only assigns the X or Y code, so this never produces '?'.
		if ( mDeviceCode == DEVICE_CODE.BlueLEVEL2D_X ) {
			shortString = this.getSerialNumber() + "X";
		} else {
			shortString = this.getSerialNumber() + "Y";
		}

		return shortString;
	}

	@Override
	public int getUpperZoomLevelLimit() {
		return this.isHighPrecision() ? 10 : 9;
	}

	@Override
	public int getLowerZoomLevelLimit() {
		return this.isHighPrecision() ? 0 : 1;
	}
}
