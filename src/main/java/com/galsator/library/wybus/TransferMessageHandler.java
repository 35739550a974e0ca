/*
 * Runs the callbacks for one finished transfer message in a fixed order: preMessageHandling, then
 * onMessageReceived or onMessageTimeout, then postMessageHandling, which by default recycles the
 * message into the pool. The two send methods wrap the message in an android.os.Message and call
 * the callback directly on the caller's thread, not through a Handler queue.
 */
package com.galsator.library.wybus;

import android.os.Handler;
import android.os.Message;

public abstract class TransferMessageHandler {

    private static final int WHAT_MESSAGE_RECEIVED = 0;

    private static final int WHAT_MESSAGE_TIMEOUT = 1;

    protected void preMessageHandling(TransferMessage transferMessage){
    }


    public abstract void onMessageReceived(TransferMessage transferMessage);

    public abstract void onMessageTimeout(TransferMessage transferMessage);

    /**
     * Returns the message to the pool, so no reference may be kept after the callbacks. An
     * override must call super to keep the pool counts right, unless another owner recycles it.
     */
    protected void postMessageHandling(TransferMessage transferMessage){
        transferMessage.recycle();
    }

    public void sendTransferMessageReceived(TransferMessage transferMessage){
        // The Message only carries what and obj to the callback and is never sent.
        Message m = Message.obtain();
        m.what = WHAT_MESSAGE_RECEIVED;
        m.obj = transferMessage;
        callback.handleMessage(m);
    }

    public void sendTransferMessageTimeout(TransferMessage transferMessage){
        Message m = Message.obtain();
        m.what = WHAT_MESSAGE_TIMEOUT;
        m.obj = transferMessage;
        callback.handleMessage(m);
    }

    /**
     * Dispatches on what; an unknown code returns false without calling any hook or recycling the
     * message.
     */
    private final Handler.Callback callback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            TransferMessage transferMessage = (TransferMessage) msg.obj;
            switch (msg.what) {
                case WHAT_MESSAGE_RECEIVED: {
                    preMessageHandling(transferMessage);
                    onMessageReceived(transferMessage);
                    postMessageHandling(transferMessage);
                    return true;
                }
                case WHAT_MESSAGE_TIMEOUT: {
                    preMessageHandling(transferMessage);
                    onMessageTimeout(transferMessage);
                    postMessageHandling(transferMessage);
                    return true;
                }
            }
            return false;
        }
    };
}
