/*
 * Models one axis of a three-axis device. Each axis is a separate WyBusDevice whose device code
 * (X, Y or Z) is taken from its sub-address, and the type name, short string and equality all
 * include that axis.
 */
package com.galsator.library.wybus.devices;

import com.galsator.library.wybus.RoundingMode;
import com.galsator.library.wybus.Unit;

public class BlueCUBE extends WyBusDevice {

	protected BlueCUBE( long id, int address, int subAddress ) {
		super( id, address, 2 );

		// A sub-address matching none of the axis constants leaves mDeviceCode unchanged here. The
		// name methods then take their '?' branch unless it already holds an axis code.
		switch ( subAddress ) {
		case AXIS_X:
			mDeviceCode = DEVICE_CODE.BlueCUBE_X;
			break;
		case AXIS_Y:
			mDeviceCode = DEVICE_CODE.BlueCUBE_Y;
			break;
		case AXIS_Z:
			mDeviceCode = DEVICE_CODE.BlueCUBE_Z;
			break;
		}
		mSubAddress = subAddress;
		mRange = Unit.convertFrom( 5.0, Unit.Degree );
		mResolution = Unit.convertFrom( 5.0, Unit.MicroMeterProMeter );
	}

	@Override
	public String getDeviceTypeName() {
		// The axis letter is added with no space, so the base name plus "X" for the X axis.
		String descr = "";
		switch ( mDeviceCode ) {
		case BlueCUBE_X:
			descr = super.getDeviceTypeName() + "X";
			break;
		case BlueCUBE_Y:
			descr = super.getDeviceTypeName() + "Y";
			break;
		case BlueCUBE_Z:
			descr = super.getDeviceTypeName() + "Z";
			break;
		default:
			descr = super.getDeviceTypeName() + "?";
			break;
		}
		return descr;
	}

	@Override
	public RoundingMode getRoundingMode() {
		// The same rounding applies whatever the device ID.
		return RoundingMode.TwentyMicroMeter;
	}

	@Override
	public boolean equals( Object o ) {
		// Two instances must also be the same axis to be equal. The X and Y channels of one unit
		// are therefore different devices.
		return super.equals( o ) && ( ( (BlueCUBE) o ).mDeviceCode == mDeviceCode );
	}

	@Override
	public int getUpperZoomLevelLimit() {
		return 15;
	}

	@Override
	public int getLowerZoomLevelLimit() {
		return 0;
	}

	@Override
	public String getShortString() {
		// For example, serial "A1" on the Y axis gives "A1Y".
		String shortString = "";
		switch ( mDeviceCode ) {
		case BlueCUBE_X:
			shortString = this.getSerialNumber() + "X";
			break;
		case BlueCUBE_Y:
			shortString = this.getSerialNumber() + "Y";
			break;
		case BlueCUBE_Z:
			shortString = this.getSerialNumber() + "Z";
			break;
		default:
			shortString = this.getSerialNumber() + "?";
			break;
		}
		return shortString;
	}
}
