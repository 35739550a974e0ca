/*
 * Reads the Bluetooth socket byte by byte on its own thread and rebuilds frames in one of two
 * formats, chosen for each byte by App.isUsingShortMessageFormat. The long format packs 12 bytes
 * as 24 nibble bytes between a tilde and an end byte, with a one-byte sum check; the short format
 * packs 7 bytes as 14 ASCII hex digits between 0x7E and a carriage return, plus a zapper flag.
 * Complete frames go to the connection's handler. quit closes the socket, which makes the blocking
 * read throw, and waits for run to finish.
 */
package com.galsator.library.wybus.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.galsator.application.bluemeter.App;

import java.io.IOException;
import java.io.InputStream;

/**
 * BluetoothRxThread receives information form the Bluetooth socket, collects them to
 * valid messages and passes them to the handler
 */
public class BluetoothRxThread extends Thread {
    /**
     * run moves through STARTED and RUNNING to STOPPED, passing EXITING after a read error; quit
     * sets CLOSING.
     */
    private static final int THREAD_STOPPED = 0;
    private static final int THREAD_STARTED = 1;
    private static final int THREAD_RUNNING = 2;
    private static final int THREAD_CLOSING = 3;
    private static final int THREAD_EXITING = 4;
    private Boolean mKeepRunning;
    // Volatile, as quit() waits on another thread for run() to set it.
    private volatile int mThreadState;
    private final InputStream mInStream;
    private final BluetoothConnection mBluetoothConnection;
    /**
     * Running one-byte sum for the long-format check, wrapping modulo 256.
     */
    private byte checksum;

    public BluetoothRxThread(String threadName, BluetoothConnection bluetoothConnection) throws IOException {
        super(threadName);
        mBluetoothConnection = bluetoothConnection;
        mInStream = bluetoothConnection.getBluetoothSocket().getInputStream();
        mThreadState = THREAD_STOPPED;
    }

    /**
     * Convert ASCII to Hex references
     *
     * @param value The ASCII Char which is converted
     * @return 0 to 9 or 10 to 15 for a-f/A-F, -1 for non-Hex-Symbols
     */
    private byte asciiToHex(byte value) {
        // For example '7' (0x37) gives 7, and both 'c' (0x63) and 'C' (0x43) give 12.
        if ((value >= 0x30) && value <= 0x39) {
            // 0 to 9
            return (byte) (value - 0x30);
        } else if ((value >= 0x61) && (value <= 0x66)) {
            // a to f
            return (byte) (value - 0x61 + 10);
        } else if ((value >= 0x41) && (value <= 0x46)) {
            // A to F
            return (byte) (value - 0x41 + 10);
        }
        return -1;
    }

    @Override
    public void run() {
        byte[] inMessage;
        byte data;
        int inBufferPointer = 0;
        // Holds nibble bytes in the long format and hex digit values in the short format; both
        // share the one pointer.
        final byte[] inBuffer = new byte[BluetoothConnection.BLUETOOTH_MESSAGE_LENGTH];
        boolean shortMessageZapperPressed = false;

        mThreadState = THREAD_STARTED;
        mKeepRunning = true;
        logInfo("Starting: " + getName());

        /* Loop until stop mKeepRunning false */
        logInfo("Read task started on thread:" + currentThread().getId());
        mThreadState = THREAD_RUNNING;
        while (mKeepRunning) {
            try {
                int readValue = mInStream.read();
                if (!App.isUsingShortMessageFormat()) {
                    // Normal Length
                    if (readValue != -1) {
                        // Clear bits 4 to 6 of the received byte
                        data = (byte) ((readValue) & 0xFF & (~(7 << 4)));
                        // A tilde starts a new frame and is not stored; any other byte, the end
                        // byte included, is stored while there is room, so a complete frame leaves
                        // the pointer at exactly 25. Otherwise the pointer is only reset by the
                        // next tilde.
                        if (data == BluetoothConnection.RADIO_TILDE) {
                            inBufferPointer = 0;
                        } else if (inBufferPointer < BluetoothConnection.BLUETOOTH_MESSAGE_LENGTH) {
                            inBuffer[inBufferPointer++] = data;
                        }
                        if (data == BluetoothConnection.RADIO_EOM) {
                            if (inBufferPointer == BluetoothConnection.BLUETOOTH_MESSAGE_LENGTH) {
                                // Valid message received
                                inMessage = new byte[12];
                                for (int i = 0; i < 12; i++) {
                                    // Each stored pair becomes one byte: the low nibble of the
                                    // even byte goes high and the low nibble of the odd byte goes
                                    // low, so 0x83 and 0x8C give 0x3C.
                                    inMessage[i] = (byte) ((byte) ((inBuffer[i * 2] << 4)) & 0xF0 | (inBuffer[i * 2 + 1] & 0x0F));
                                }
                                // check Checksum
                                resetChecksum();
                                // The sum covers the first 22 stored bytes as received, any set
                                // top bit included, and must equal message byte 11, which is built
                                // from stored bytes 22 and 23.
                                for (int i = 0; i < 22; i++) {
                                    addChecksum(inBuffer[i]);
                                }
                                if (getChecksum() == inMessage[11]) {
                                    logVerbose("Message received");
                                    mBluetoothConnection.getBluetoothRxThreadHandler().sendMessageReceived(inMessage);
                                }
                                inBufferPointer = 0;
                            }
                        }
                    }
                } else {
                    // The top bit is dropped first; an end-of-stream -1 becomes 0x7F, which is no
                    // hex digit and so only resets the frame.
                    data = (byte) (readValue & 0x7F);
                    // Short Length
                    if (data == 0x7E) {
                        inBufferPointer = 0;
                        continue;
                    } else if (data == 0x0D) {
                        // End of message
                        if (inBufferPointer == 0x0E) {
                            // just 14 chars allowed
                            inMessage = new byte[7];
                            for (int i = 0; i < 7; i++) {
                                // Digits are already 0 to 15, so pairs need no masking; digits 1
                                // and 10 give 0x1A.
                                inMessage[i] = (byte) (inBuffer[i * 2] << 4 | inBuffer[i * 2 + 1]);
                            }
                            // The zapper flag is sent as it stands when the frame ends; only the W
                            // and comma bytes change it, so it carries over to later frames.
                            mBluetoothConnection.getBluetoothRxThreadHandler().sendMessageReceived(inMessage, shortMessageZapperPressed);
                        }
                        inBufferPointer = 0;
                    } else if (data == 'W') {
                        // Zapper release
                        shortMessageZapperPressed = false;
                    } else if (data == ',') {
                        // Zapper pressed
                        shortMessageZapperPressed = true;
                    } else {
                        data = asciiToHex(data);
                        // A fifteenth digit or any non-hex byte discards the partial frame.
                        if (data != -1) {
                            // valid
                            if (inBufferPointer < 0x0E) // just 14 chars allowed
                                inBuffer[inBufferPointer++] = data;
                            else
                                inBufferPointer = 0;
                        } else {
                            inBufferPointer = 0;
                        }
                    }
                }
            } catch (IOException e) {
                logError(e.getMessage());
                // A read error, such as the one caused by quit closing the socket, ends the loop;
                // the state goes to EXITING and then to STOPPED after the loop.
                mKeepRunning = false;
                mThreadState = THREAD_EXITING;
                continue;
            }

        }
        logInfo("Read task stopped.");
        mThreadState = THREAD_STOPPED;
    }

    private void resetChecksum() {
        checksum = 0x00;
    }

    private byte addChecksum(int data) {
        // Adds the low 8 bits with wraparound, so 0xF0 plus 0x20 leaves 0x10.
        checksum += (byte) data;
        return (byte) data;
    }

    private byte getChecksum() {
        return checksum;
    }

    @Override
    public synchronized void start() {
        super.start();
        logInfo("bluetooth rx thread started");
    }

    public void quit(BluetoothSocket bluetoothSocket) {
        // Closing the socket unblocks the read in run, and this loop yields until run sets
        // STOPPED; with a null socket nothing is closed and no wait happens.
        if (!hasThreadStopped()) {
            mThreadState = THREAD_CLOSING;
            if (bluetoothSocket != null) {
                // Close BT Socket
                try {
                    bluetoothSocket.close();
                } catch (IOException e) {
                    logInfo("Exception in socket.close()");
                    e.printStackTrace();
                }
                while (!hasThreadStopped()) {
                    Thread.yield();
                }
            }
        }
        logInfo("Rx thread has quit");
    }

    public Boolean isThreadRunning() {
        return (mThreadState == THREAD_RUNNING);
    }

    public Boolean hasThreadStopped() {
        return (mThreadState == THREAD_STOPPED);
    }

    private static void logInfo(String text) {
        Log.i("WyBtRx", text);
    }

    private static void logError(String text) {
        Log.e("WyBtRx", text);
    }

    private static void logVerbose(String text) {
        Log.v("WyBtRx", text);
    }

}
