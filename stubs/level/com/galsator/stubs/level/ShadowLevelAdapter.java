// Stand-in for the phone's Bluetooth discovery of nearby levels (see README, "Stand-ins").
package com.galsator.stubs.level;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.List;

/**
 * Stands in for the phone's Bluetooth discovery: it broadcasts the nearby devices of this
 * adapter, which Robolectric makes afresh for every test.
 */
@Implements(BluetoothAdapter.class)
public class ShadowLevelAdapter extends ShadowBluetoothAdapter {
    final List<BluetoothLevel> nearby = BluetoothLevel.defaults();

    @Implementation
    protected boolean startDiscovery() {
        if (!isEnabled()) return false;
        super.startDiscovery();
        Context context = RuntimeEnvironment.getApplication();
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        for (BluetoothLevel level : nearby) {
            BluetoothDevice device = getRemoteDevice(level.mac);
            Shadows.shadowOf(device).setName(level.name);
            context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        super.cancelDiscovery();
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        return true;
    }
}
