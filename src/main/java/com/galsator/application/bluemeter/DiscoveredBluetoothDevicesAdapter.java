/*
 * Lists Bluetooth devices from a LinkedList that the caller passes in, showing each row as a
 * device name above its hardware address. The adapter keeps the caller's list reference, so
 * additions the caller makes appear once the view is told the data changed.
 * WylerBluetoothDevice.isWylerDevice chooses between two row layouts, one for supported devices
 * and one for others.
 */
package com.galsator.application.bluemeter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galsator.library.wybus.bluetooth.WylerBluetoothDevice;

import java.util.LinkedList;

/**
 * A list adapter that is used to display discovered Bluetooth devices. Supported devices and
 * other devices are shown with different item layouts.
 */
class DiscoveredBluetoothDevicesAdapter extends BaseAdapter {
    private LinkedList<BluetoothDevice> mDevices;
    Context mContext;


    public DiscoveredBluetoothDevicesAdapter(LinkedList<BluetoothDevice> devices, Context context) {
        mDevices = devices;
        mContext = context;
    }

    @Override
    public int getCount() {
        return mDevices.size();
    }

    @Override
    public Object getItem(int pos) {
        return mDevices.get(pos);
    }

    @Override
    public long getItemId(int position) {
        // The stable ID is just the position, so IDs shift when a device is inserted ahead of
        // others.
        return position;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        // convertView is never reused; a new row is inflated on every call, with the valid layout
        // for supported devices and the invalid layout otherwise.
        BluetoothDevice bluetoothDevice = mDevices.get(pos);
        // Each item is a two line layout:
        // 1. text1 => device name
        // 2. text2 => Bluetooth address
        View itemView = View.inflate(mContext, WylerBluetoothDevice.isWylerDevice(bluetoothDevice) ?
                        R.layout.bluetooth_list_item_valid :
                        R.layout.bluetooth_list_item_invalid, null);
        TextView upperText = (TextView) itemView.findViewById(android.R.id.text1);
        TextView lowerText = (TextView) itemView.findViewById(android.R.id.text2);
        String deviceName = bluetoothDevice.getName();
        // A null name, an empty name or one made only of whitespace becomes "Nameless Device";
        // matches must cover the whole string, so " A " keeps its name.
        if (deviceName == null || deviceName.matches("[\\s]*")) {
            deviceName = "Nameless Device";
        }
        upperText.setText(deviceName);
        lowerText.setText(bluetoothDevice.getAddress());
        return itemView;
    }
}
