/*
 * Runs the device link over a Bluetooth RFCOMM serial-port socket: connect resolves the base
 * device's MAC address, opens the socket with retries, creates the receive and send threads and
 * reports the connection as established. Incoming frames come back from BluetoothRxThread through
 * the handler defined here, which pairs each one with a waiting entry of mPendingMessages and
 * passes it on through messageReceived. Outgoing messages and padding go to the send thread, so
 * the queue methods need a prior successful connect. disconnect stops the receive thread, closes
 * the socket and notifies the events handler.
 */
package com.galsator.library.wybus.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.galsator.library.wybus.BinaryTransferMessageData;
import com.galsator.library.wybus.ConnectionEventsHandler;
import com.galsator.library.wybus.ConnectionMessage;
import com.galsator.library.wybus.WyConnection;
import com.galsator.library.wybus.devices.WyBusDevice;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.UUID;

public class BluetoothConnection extends WyConnection {
    public static final byte RADIO_TILDE = (byte) 0x8A;
    public static final byte RADIO_EOM = (byte) 0x8B;
    public static final byte LUN_MASK = (byte) 0x8F;
    public static final byte LUN = (byte) 0x00;
    /**
     * Raw long-format frame size counted by the receive thread: 24 nibble bytes plus the
     * end-of-message byte.
     */
    public static final int BLUETOOTH_MESSAGE_LENGTH = 25;
    private static final int MS_DELAY_BETWEEN_RETRIES = 500;
    private static final int CONNECTION_RETRIES = 10;
    /**
     * Standard Serial Port Profile UUID used to open the RFCOMM channel.
     */
    private static final String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";

    private BluetoothRxThread mBluetoothRxThread;
    private BluetoothTxThread mBluetoothTxThread;
    private BluetoothDevice mBluetoothDevice;
    private BluetoothSocket mBluetoothSocket;
    private final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    public BluetoothConnection(ConnectionEventsHandler connectionEventsHandler) {
        super(connectionEventsHandler);
    }

    private final BluetoothRxThreadHandler mBluetoothRxThreadHandler = new BluetoothRxThreadHandler() {

        @Override
        protected void onMessageReceived(byte[] incomingMessage, boolean forceZapperPressed) {
            // Held while searching, so the pending list cannot change between finding a match and
            // handing it over; this runs on the receive thread, because the handler calls back
            // directly.
            synchronized (mPendingMessages) {
                ConnectionMessage relatedConnectionMessage = null;
                BinaryTransferMessageData receivedBinaryTransferMessage = new BinaryTransferMessageData();
                receivedBinaryTransferMessage.set(incomingMessage, forceZapperPressed);
                for (ConnectionMessage connectionMessage : mPendingMessages) {
                    // A reply matches the pending message with the same number, while a
                    // short-format message is given to the first pending message whatever its
                    // number.
                    if ((connectionMessage.messageNumber == receivedBinaryTransferMessage.messageNumber) || (receivedBinaryTransferMessage.isShortMessage())) {
                        relatedConnectionMessage = connectionMessage;
                        break;
                    }
                }
                if (relatedConnectionMessage != null) {
                    logVerbose("Message #" + relatedConnectionMessage.messageNumber + " received");
                    relatedConnectionMessage.transferMessage.setIncomingBinaryTransferMessageData(receivedBinaryTransferMessage);
                    messageReceived(relatedConnectionMessage);
                } else {
                    logWarning("Unexpected message: " + receivedBinaryTransferMessage.toString());
                }
            }
        }


        @Override
        protected void onConnectionLost() {
            connectionLost();
        }
    };

    /**
     * Get the handler of the bluetooth Rx thread
     *
     * @return BluetoothRxThreadHandler
     */
    public BluetoothRxThreadHandler getBluetoothRxThreadHandler() {
        return mBluetoothRxThreadHandler;
    }

    /**
     * Bond with a bluetooth device if necessary.
     *
     * @param bluetoothDevice BluetoothDevice to bond with
     * @return boolean success / error
     */
    private boolean bondWithBluetoothDevice(BluetoothDevice bluetoothDevice) {
        logInfo("Bonding with " + bluetoothDevice.getAddress());
        // Only a device that is neither bonded nor bonding gets a new createBond request, made by
        // reflection; a device already bonding is just waited on.
        if (bluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
            if (bluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDING) {
                logInfo("Not bonded, bonding now.");
                try {
                    Method method = bluetoothDevice.getClass().getMethod("createBond", (Class[]) null);
                    method.invoke(bluetoothDevice, (Object[]) null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                logInfo("Already bonding.");
            }
            logInfo("Waiting up to 5sec until bonded");
            // Polls the bond state 50 times at 100 ms, about 5 seconds, returning as soon as it
            // reads bonded.
            for (int i = 0; i < 50; i++) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {
                }
                if (bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                    logInfo("Bonded");
                    // success
                    return true;
                }
                if (bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDING) {
                    logInfo("Bonding");
                } else {
                    logWarning("Not bonding");
                }
            }
            logError("Bonding failed");
            return true;
        } else {
            logInfo("already bonded");
            return true;
        }
    }

    /**
     * Connect to a bluetooth device.
     *
     * @param wyBusBaseDevice Base device to connect to
     * @param asyncTask Allows the task to be canceled
     * @throws IOException
     */
    @Override
    public void connect(WyBusDevice wyBusBaseDevice, AsyncTask asyncTask) throws IOException {
        logInfo("Connecting to " + wyBusBaseDevice.getMacAddress());
        mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(wyBusBaseDevice.getMacAddress());
        // Above API level 10 an insecure RFCOMM socket is used, which connects without an
        // authenticated link key; older versions use the secure call.
        if (Build.VERSION.SDK_INT > 10) {
            logInfo("Creating insecure rfcomm socket.");
            mBluetoothSocket =
                    mBluetoothDevice.createInsecureRfcommSocketToServiceRecord(UUID.fromString(SPP_UUID));
        } else {
            logInfo("Creating secure rfcomm socket.");
            mBluetoothSocket =
                    mBluetoothDevice.createRfcommSocketToServiceRecord(UUID.fromString(SPP_UUID));
        }

        // Cancel discovery (if active)
        while (BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
            // Cancelling here returns without an exception and without starting threads or calling
            // connectionEstablished.
            if (asyncTask != null && asyncTask.isCancelled())
                return;
            // An ongoing scan slows socket connections, so discovery is cancelled repeatedly until
            // the adapter reports it has stopped.
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
            Thread.yield();
        }

        logInfo("Connecting to socket");
        // Up to CONNECTION_RETRIES attempts with 500 ms pauses; the tenth failure throws before
        // sleeping, so a device that never answers fails after nine pauses, about 4.5 s plus the
        // time of the attempts.
        for (int i = 0; i < CONNECTION_RETRIES; i++) {
            try {
                mBluetoothSocket.connect();
                break;
            } catch (IOException e) {
                logInfo("Could not connect to socket [" + i + "/" + CONNECTION_RETRIES + "]");
                logError(e.getMessage());
                if (i == (CONNECTION_RETRIES - 1)) {
                    logError("Retry limit reached. Throwing an excpetion and exiting");
                    throw new IOException("Cannot connect to to bluetooth socket");
                }
                // Cancellation is only checked after a failed attempt, so a connect call already
                // in progress is not interrupted.
                if (asyncTask != null && asyncTask.isCancelled()) {
                    throw new IOException("Cancelled upon request ");
                }

                try {
                    Thread.sleep(MS_DELAY_BETWEEN_RETRIES);
                } catch (InterruptedException ignored) {
                }
            }
        }


        logInfo("Socket is connected");
        // Thread erzeugen und starten
        mBluetoothRxThread = new BluetoothRxThread("Bluetooth Rx Thread", this);
        mBluetoothTxThread = new BluetoothTxThread(this);
        mBluetoothRxThread.start();
        // Kept so reconnect can open the same device again.
        mBaseDevice = wyBusBaseDevice;
        logInfo("connected to base device " + wyBusBaseDevice.getSerialNumber());
        connectionEstablished();
    }

    public BluetoothSocket getBluetoothSocket() {
        return mBluetoothSocket;
    }

    /**
     * Force disconnect
     */
    @Override
    public void disconnect() {
        logInfo("Disconnect");
        // quit closes the socket and waits for the receive thread to stop, so the socket is
        // usually already closed by the check below.
        if (mBluetoothRxThread != null)
            mBluetoothRxThread.quit(mBluetoothSocket);
        if ((mBluetoothSocket != null) && (mBluetoothSocket.isConnected())) {
            try {
                mBluetoothSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // After this the queue methods must not be called until the next connect creates the send
        // thread again.
        mBluetoothRxThread = null;
        mBluetoothTxThread = null;
        mConnectionEventsHandler.sendConnectionClosed(this);
    }

    @Override
    public void reconnect(android.os.AsyncTask asyncTask) throws IOException {
        // Repeats the full connect sequence, with retries and new threads, for the device
        // remembered by the last successful connect.
        connect(mBaseDevice, asyncTask);
    }

    /**
     * Internally sending of a new queued message.
     *
     * @param msg Outgoing message for queue
     */
    @Override
    protected void queueMessage(ConnectionMessage msg) {
        logVerbose("-> message#" + msg.messageNumber + " sent");
        mBluetoothTxThread.sendMessage(msg);
    }

    @Override
    protected void queuePaddingMessage(WyBusDevice wyBusDevice) {
        logVerbose("->padding message sent");
        mBluetoothTxThread.sendPaddingMessage(wyBusDevice);
    }


    /**
     * These helpers pass text through String.format with the given arguments; logError writes its
     * text unchanged.
     */
    private static void logVerbose(String text, Object... args) {
        Log.v("BluetoothConnection", String.format(text, args));
    }

    private static void logInfo(String text, Object... args) {
        Log.i("BluetoothConnection", String.format(text, args));
    }

    private static void logDebug(String text, Object... args) {
        Log.d("BluetoothConnection", String.format(text, args));
    }

    private static void logWarning(String text, Object... args) {
        Log.w("BluetoothConnection", String.format(text, args));
    }

    private static void logError(String text) {
        Log.e("BluetoothConnection", text);
    }
}
