/*
 * Supplies the Bluetooth form of a WyConnection to the base port class, creating a
 * BluetoothConnection that reports to the port's events handler.
 */
package com.galsator.library.wybus.bluetooth;

import com.galsator.library.wybus.ConnectionEventsHandler;
import com.galsator.library.wybus.WyConnection;
import com.galsator.library.wybus.WyPort;

public class BluetoothPort extends WyPort {

    public BluetoothPort(ConnectionEventsHandler connectionEventsHandler) {
        super(connectionEventsHandler);
    }

    @Override
    protected WyConnection getNewConnection() {
        return new BluetoothConnection(mConnectionEventsHandler);
    }
}
