package com.galsator.library.wybus;

import android.os.AsyncTask;
import android.util.Log;

import com.galsator.library.wybus.devices.WyBusDevice;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * A low level message interface class to send messages to a bluetooth device and
 * receive its answer.
 *
 * All messages are in one of 2 possible states - pending and free. Messages can
 * only be in one of these states. A free message is moved to the pending list
 * by obtainMessage and moved back to the free list by recycleMessage.
 */
public abstract class WyConnection {

    // the event handler to send connection up and down events
    protected final ConnectionEventsHandler mConnectionEventsHandler;

    // the base device this connection is used for
    protected WyBusDevice mBaseDevice;

    // the msg list we are currently work on, this list contains all messages in
    // PENDING state
    protected final List<ConnectionMessage> mPendingMessages;

    // this list contains all messages that have no message and can be reused by
    // the connection
    protected final List<ConnectionMessage> mFreeMessages;

    /**
     * The handler is required, and the connection starts with a pool of 256 messages. At most 256
     * messages can be outstanding at once; the next sender blocks until one is recycled.
     */
    protected WyConnection(ConnectionEventsHandler cb) {
        if (cb == null) {
            throw new IllegalArgumentException(
                    "ConnectionEventsHandler may not be null");
        }
        mConnectionEventsHandler = cb;

        // create the lists of messages we are working with
        mFreeMessages = new LinkedList<ConnectionMessage>();

        // all messages that are waiting for an answer are pending
        mPendingMessages = new LinkedList<ConnectionMessage>();

        // fill the freeMessages list with 256 numbered messages
        for (int i = 0; i < 256; i++) {
            // Each message keeps its index 0..255 as its number for its whole life. Messages are
            // reused rather than recreated, so numbers stay unique within the connection.
            mFreeMessages.add(new ConnectionMessage(i));
        }
    }

    /**
     * retrieve the device we are connected to.
     *
     * @return WyBusDevice current in use for this connection
     */
    public WyBusDevice getBaseDevice() {
        // This class never assigns mBaseDevice, so it stays null until a subclass sets it.
        return mBaseDevice;
    }

    /**
     * give up an earlier open connection.
     */
    public abstract void disconnect();

    /**
     * reconnect an already connected connection.
     *
     * @param asyncTask AsyncTask to use during connection setup
     * @throws IOException
     */
    public abstract void reconnect(AsyncTask asyncTask) throws IOException;

    /**
     * connect to a device.
     *
     * @param baseDevice base device to connect to.
     * @param asyncTask  AsyncTask to use during connection setup
     * @throws IOException
     */
    public abstract void connect(WyBusDevice baseDevice, AsyncTask asyncTask)
            throws IOException;

    /**
     * select a free message cell and add it to the pending list
     *
     * @return ConnectionMessage, the free message we can use
     */
    private ConnectionMessage obtainMessage(TransferMessage transferMessage,
                                            TransferMessageHandler messageHandler) {

        ConnectionMessage freeConnectionMessage;
        // get the free message
        synchronized (mFreeMessages) {
            // we have to hold the method until the resource is free
            while (mFreeMessages.size() == 0) {
                try {
                    // wait() releases the lock on mFreeMessages so recycleMessage can add a
                    // message. An interrupt is only printed and the loop keeps waiting, so an
                    // interrupted caller still blocks until a message is free.
                    mFreeMessages.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // The pool is taken from the head, and recycled messages go to the tail.
            freeConnectionMessage = mFreeMessages.remove(0);
        }

        // when retrieving the message, add it to the pending messages,
        // set it up and work on it
        synchronized (mPendingMessages) {
            // The free-list lock is released before the pending lock is taken, so this method
            // never holds both locks at once.
            mPendingMessages.add(freeConnectionMessage);
        }
        freeConnectionMessage.setup(transferMessage, messageHandler);
        return freeConnectionMessage;

    }

    /**
     * free a connection message and add it to the free list
     *
     * @param connectionMessage the message to free
     */
    private void recycleMessage(ConnectionMessage connectionMessage) {
        // when recycling the message, remove it from pending and
        // add it to free messages
        synchronized (mPendingMessages) {
            mPendingMessages.remove(connectionMessage);
            v("Pending messages: " + mPendingMessages.size());
        }
        synchronized (mFreeMessages) {
            // One message added wakes exactly one waiting obtainMessage caller.
            mFreeMessages.add(connectionMessage);

            // a thread waiting for a free message can now continue
            mFreeMessages.notify();
        }
    }

    /**
     * queue a message in the connection.
     *
     * @param messageToSend
     * @param messageReceiver the handler giving the messages control
     */
    public void sendMessage(TransferMessage messageToSend,
                            TransferMessageHandler messageReceiver) {
        ConnectionMessage freshConnectionMessage = obtainMessage(
                messageToSend, messageReceiver);
        queueMessage(freshConnectionMessage);
    }

    /**
     * send a padding message for a device.
     *
     * @param deviceToWakeUp the device to send the padding message to
     */
    public void sendPaddingMessage(WyBusDevice deviceToWakeUp) {
        queuePaddingMessage(deviceToWakeUp);
    }

    /**
     * check the message timeouts
     */
    public void checkMessageTimeouts() {
        // The lock is held over the scan and the callbacks. messageTimedOut re-enters this
        // monitor, which Java allows because monitors are reentrant. Timed-out messages are
        // collected first because recycleMessage removes them from mPendingMessages, and removing
        // during the for-each would throw ConcurrentModificationException.
        synchronized (mPendingMessages) {
            List<ConnectionMessage> timeoutMessages = new LinkedList<ConnectionMessage>();
            // One timestamp is used for the whole scan so that every message is judged against the
            // same instant.
            long currentTime = System.nanoTime();
            for (ConnectionMessage msg : mPendingMessages) {
                if (msg.hasTimedOut(currentTime)) {
                    // The log line requires the message's transfer message and its device to be
                    // non-null.
                    WyBusDevice timedOutDevice = msg.transferMessage
                            .getWyBusDevice();
                    l("Message " + msg.messageNumber + " to "
                            + timedOutDevice.getDeviceTypeName()
                            + " " + timedOutDevice.getSerialNumber()
                            + " has timed out");
                    timeoutMessages.add(msg);
                }
            }
            while (timeoutMessages.size() > 0) {
                ConnectionMessage timedOutMessage = timeoutMessages.remove(0);
                messageTimedOut(timedOutMessage);
            }
        }
    }

    /**
     * called when the answer to a message was received
     *
     * @param receivedMessage
     */
    protected void messageReceived(ConnectionMessage receivedMessage) {

        // send the receipt
        receivedMessage.sendReceived();
        // The receipt is sent before recycling, so the handler still sees the message's data.
        recycleMessage(receivedMessage);
    }

    /**
     * called when the timeout was reached
     *
     * @param timeoutedMessage
     */
    protected void messageTimedOut(ConnectionMessage timeoutedMessage) {

        // send the timeout and recycle message
        timeoutedMessage.sendTimeout();
        // The timeout is reported before the message returns to the free pool.
        recycleMessage(timeoutedMessage);
    }

    /**
     * subclasses of connection must be able to queue a message for later
     * sending.
     *
     * @param message
     */
    protected abstract void queueMessage(ConnectionMessage message);

    /**
     * common implementation to handle connectionEstablished events
     */
    protected void connectionEstablished() {
        mConnectionEventsHandler.sendConnectionEstablished(this);
    }

    /**
     * common implementation to handle connectionLost events
     */
    public void connectionLost() {
        mConnectionEventsHandler.sendConnectionLost(this);
    }

    private static void v(String msg) {
        Log.v("WyConnection", msg);
    }

    private static void l(String msg) {
        Log.i("WyConnection", msg);
    }

    /**
     * subclasses of connection must be able to queue a padding message for
     * later sending.
     *
     * @param deviceToWakeUp
     */
    protected abstract void queuePaddingMessage(WyBusDevice deviceToWakeUp);

}
