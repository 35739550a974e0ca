/*
 * Turns receive-thread events into calls of the two abstract methods by wrapping them in
 * android.os.Message objects passed straight to a Handler.Callback. No Looper or queue is
 * involved, so onMessageReceived and onConnectionLost run on whichever thread calls the send
 * methods.
 */
package com.galsator.library.wybus.bluetooth;

import android.os.Handler;
import android.os.Message;

/**
 * Custom callback handler, much like android.os.Handler
 */
abstract class BluetoothRxThreadHandler {

    private static final int ON_MESSAGE_RECEIVED = 0;
    private static final int ON_CONNECTION_LOST = 1;

    Handler.Callback callback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            boolean handled = true;

            // Unknown what codes are reported as not handled.
            switch (msg.what) {
                case ON_MESSAGE_RECEIVED: {
                    CallbackObject callbackObject = (CallbackObject) msg.obj;
                    BluetoothRxThreadHandler.this.onMessageReceived(callbackObject.incomingMessage,callbackObject.forceZapperPressed);
                    break;
                }
                case ON_CONNECTION_LOST: {
                    BluetoothRxThreadHandler.this.onConnectionLost();
                    break;
                }
                default:
                    handled = false;
            }
            return handled;
        }
    };

    protected abstract void onMessageReceived(byte[] incomingMessage, boolean forceZapperPressed);
    protected abstract void onConnectionLost();

    /**
     * This form always reports the zapper as not pressed.
     */
    protected void sendMessageReceived(byte[] incomingMessage) {
        Message msg = Message.obtain();
        msg.what = ON_MESSAGE_RECEIVED;
        msg.obj = new CallbackObject(incomingMessage, false);
        callback.handleMessage(msg);
    }

    protected void sendMessageReceived(byte[] incomingMessage, boolean shortMessageZapperPressed) {
        Message msg = Message.obtain();
        msg.what = ON_MESSAGE_RECEIVED;
        msg.obj = new CallbackObject(incomingMessage, shortMessageZapperPressed);
        callback.handleMessage(msg);
    }


    /**
     * Carries no payload; the callback only calls onConnectionLost.
     */
    protected void sendConnectionLost() {
        Message msg = Message.obtain();
        msg.what = ON_CONNECTION_LOST;
        callback.handleMessage(msg);
    }

    /**
     * Bundles the message bytes with the zapper flag so both travel in the single obj field of a
     * Message.
     */
    private class CallbackObject {
        public byte[] incomingMessage;
        public boolean forceZapperPressed;  // during short message mode

        public CallbackObject(byte[] incomingMessage, boolean forceZapperPressed) {
            this.incomingMessage = incomingMessage;
            this.forceZapperPressed = forceZapperPressed;
        }
    }


}
