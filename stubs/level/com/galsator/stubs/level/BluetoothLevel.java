// Stand-in for a device: the Bluetooth inclination level (see README, "Stand-ins").
package com.galsator.stubs.level;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.galsator.library.wybus.devices.DEVICE_ID;

import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for a nearby Bluetooth inclination level (or, with no type, another Bluetooth device
 * that takes the link but never answers). It reads the app's bus frames from the RFCOMM socket
 * and answers them from its own state.
 */
public class BluetoothLevel {
    private static final int START = 0x8A, END = 0x8B, PADDING = 0x55AA55AA;

    public final String mac, name, serial;
    private final DEVICE_ID type;
    private final int displayUnit;
    private final double[] tilt, offset;
    private final boolean[] relative;
    private final int[] sequence;
    private int address = 1;
    private boolean key;
    private volatile boolean on = true;
    private volatile BluetoothSocket link;

    BluetoothLevel(String mac, String name, String serial, DEVICE_ID type, int displayUnit, int axes) {
        this.mac = mac;
        this.name = name;
        this.serial = serial;
        this.type = type;
        this.displayUnit = displayUnit;
        tilt = new double[axes];
        offset = new double[axes];
        relative = new boolean[axes];
        sequence = new int[axes];
    }

    /** An unsupported one-axis level, a supported two-axis level (found last of them) and a phone. */
    static List<BluetoothLevel> defaults() {
        return new ArrayList<>(Arrays.asList(
                new BluetoothLevel("00:80:37:01:35:79", DEVICE_ID.BlueLEVEL + " A3579", "A3579", DEVICE_ID.BlueLEVEL, 0x10 << 16, 1),
                new BluetoothLevel("00:12:F3:00:04:21", DEVICE_ID.BlueLEVEL2D + " B0421", "B0421", DEVICE_ID.BlueLEVEL2D, 'S' << 16, 2),
                new BluetoothLevel("5C:0A:5B:31:41:59", "Phone", null, null, 0, 0)));
    }

    /** The devices the current Bluetooth adapter finds; the list may be changed. */
    public static List<BluetoothLevel> nearby() {
        return ((ShadowLevelAdapter) Shadow.extract(BluetoothAdapter.getDefaultAdapter())).nearby;
    }

    public static BluetoothLevel find(String mac) {
        for (BluetoothLevel level : nearby()) {
            if (level.mac.equals(mac)) return level;
        }
        return null;
    }

    /** Tilt of axis 1 (X) or 2 (Y) in radians. */
    public synchronized void setTilt(int axis, double radians) {
        tilt[axis - 1] = radians;
    }

    public synchronized void pressKey() {
        key = true;
    }

    public synchronized void releaseKey() {
        key = false;
    }

    /** Ends the link; connecting fails until switchOn. */
    public void switchOff() {
        on = false;
    }

    public void switchOn() {
        on = true;
    }

    /** Ends the link: the app's writes fail, and its reads once this side has gone. */
    public void dropLink() {
        link = null;
    }

    static BluetoothLevel reachable(String mac) throws IOException {
        BluetoothLevel level = find(mac);
        if (level == null || !level.on) throw new IOException("Host is down");
        return level;
    }

    void link(final BluetoothSocket socket, final PipedInputStream in, final PipedOutputStream out) {
        link = socket;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                serve(socket, in, out);
            }
        }, "Level " + mac);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Runs on this side's own thread, which also writes every answer. Polling available() keeps
     * reading when the app's last writing thread has ended, where read() on an empty pipe fails.
     */
    private void serve(BluetoothSocket socket, PipedInputStream in, PipedOutputStream out) {
        byte[] frame = new byte[25];
        int count = -1;
        boolean wrote = false;
        try {
            while (on && link == socket && socket.isConnected()) {
                if (in.available() == 0) {
                    Thread.sleep(2);
                    continue;
                }
                int b = in.read();
                if (b == START) {
                    count = 0;
                } else if (count >= 0 && count < frame.length) {
                    frame[count++] = (byte) b;
                    if (b == END) {
                        byte[] answer = count == frame.length ? answer(frame) : null;
                        count = -1;
                        if (answer != null) {
                            out.write(answer);
                            out.flush();
                            wrote = true;
                        }
                    }
                }
            }
            in.close();
            // The app's read fails only once the pipe's last writer has ended, so there must be one.
            if (!wrote) out.write(0);
        } catch (IOException | InterruptedException e) {
            // the app's side has gone
        }
    }

    private static int field(byte[] frame, int from, int nibbles) {
        int value = 0;
        for (int i = from; i < from + nibbles; i++) value = value << 4 | frame[i];
        return value;
    }

    /** Frame: 24 nibbles (number, source, time, info, address, sub-address, opcode, data, sum), end. */
    private synchronized byte[] answer(byte[] frame) {
        int sum = 0;
        for (int i = 0; i < 24; i++) {
            if ((frame[i] & 0xF0) != 0) return null;
            if (i < 22) sum += frame[i];
        }
        int address = field(frame, 10, 2), sub = frame[12], op = frame[13], data = field(frame, 14, 8);
        if (type == null || (sum & 0xFF) != field(frame, 22, 2) || (address != this.address && address != 0xFF)) {
            return null;
        }
        int answer;
        switch (op) {
            case 0xE: // serial number handling: sub-opcode in bits 20-23, address in 24-31
                int sn = (serial.charAt(0) - 'A' + 1) * 10000 + Integer.parseInt(serial.substring(1));
                int subOp = data >> 20 & 0xF;
                if (subOp == 1 && (data & 0xFFFFF) == sn) this.address = data >>> 24;
                if (subOp != 0) return null;
                answer = this.address << 24 | sn;
                break;
            case 0x1: // read ID
                if (data == PADDING) return null;
                answer = type.getChipID();
                break;
            case 0xD: // angles: sub-opcode in bits 28-31, 28-bit value with 24 fraction bits
                if (sub < 1 || sub > tilt.length) return null;
                int axis = sub - 1;
                switch (data >>> 28) {
                    case 0x1:
                        sequence[axis] = (sequence[axis] + 1) & 0xF;
                        double angle = tilt[axis] - (relative[axis] ? offset[axis] : 0);
                        answer = sequence[axis] << 28 | (int) Math.round(angle * (1 << 24)) & 0xFFFFFFF;
                        break;
                    case 0x4:
                        answer = displayUnit;
                        break;
                    case 0xA:
                        offset[axis] = (data << 4 >> 4) / (double) (1 << 24);
                        return null;
                    case 0xD:
                        relative[axis] = (data & 0xFFFFFFF) == 1; // display mode 1: relative
                        return null;
                    default:
                        return null;
                }
                break;
            default:
                return null;
        }
        int[] bytes = {field(frame, 0, 2), 0, 0, 0, key ? 1 : 0, this.address, sub << 4 | op,
                answer >>> 24, answer >>> 16 & 0xFF, answer >>> 8 & 0xFF, answer & 0xFF};
        byte[] reply = new byte[31];
        Arrays.fill(reply, 0, 6, (byte) START);
        int n = 6;
        sum = 0;
        for (int b : bytes) {
            reply[n++] = (byte) (b >> 4);
            reply[n++] = (byte) (b & 0xF);
            sum += (b >> 4) + (b & 0xF);
        }
        reply[n++] = (byte) (sum >> 4 & 0xF);
        reply[n++] = (byte) (sum & 0xF);
        reply[n] = (byte) END;
        return reply;
    }
}
