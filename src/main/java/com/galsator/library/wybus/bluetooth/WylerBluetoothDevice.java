/*
 * Decides whether a Bluetooth device belongs to this family by checking whether its MAC address
 * text contains either of two fixed prefixes.
 */
package com.galsator.library.wybus.bluetooth;

import android.bluetooth.BluetoothDevice;

public class WylerBluetoothDevice {

	private static String[]	mWylerMacAddressPrefixes	= new String[] { "00:12:F3", "00:80:37" };

	public static boolean isWylerDevice( BluetoothDevice device ) {
		boolean isWyler = false;
		for ( String macPrefix : mWylerMacAddressPrefixes ) {
			// contains matches the prefix anywhere in the address string, not only at its start.
			if ( device.getAddress().contains( macPrefix ) ) {
				isWyler = true;
				break;
			}
		}
		return isWyler;
	}

}
