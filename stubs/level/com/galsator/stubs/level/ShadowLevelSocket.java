// Stand-in for the RFCOMM link to a nearby level (see README, "Stand-ins").
package com.galsator.stubs.level;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;

/**
 * Stands in for the RFCOMM link: connect() reaches the nearby device at the socket's address,
 * which then serves the socket's pipes.
 */
@Implements(BluetoothSocket.class)
public class ShadowLevelSocket extends ShadowBluetoothSocket {
    @RealObject
    private BluetoothSocket socket;

    @Implementation
    protected void connect() throws IOException {
        BluetoothLevel level = BluetoothLevel.reachable(socket.getRemoteDevice().getAddress());
        super.connect();
        level.link(socket, getOutputStreamSink(), getInputStreamFeeder());
    }
}
