/*
 * Polls bus devices for display-angle and temperature readings on a fixed-rate background timer
 * and reports results and lifecycle events through a SamplerHandler. A start runs in an AsyncTask:
 * it picks a reply handler from the trigger mode and connects every stored device through the
 * WyPort. Only if all of them connect does it start the timer and post an ongoing notification.
 * Each tick sends read requests for every device whose pending count is below the limit, and
 * replies lower that count and are forwarded only when their sequence number changed. State moves
 * from Stopped to Starting to Running and back to Stopped through stop().
 */
package com.galsator.library.wybus;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.galsator.application.bluemeter.R;
import com.galsator.library.wybus.devices.WyBusDevice;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class Sampler {
    // Sampling rate 10 Hz
    private final static int TIMER_INTERVALL_MS = 100;

    /**
     * Limit on unanswered read requests per device, checked once per device per tick before its
     * requests are sent. With the default of 10 and both value types selected, a device at 9
     * pending passes the check, gets two requests and reaches 11.
     */
    private final static int DEFAULT_PENDING_MESSAGES_PER_DEVICE = 10;

    /**
     * notify and cancel share this id, so each showNotification replaces the previous notification
     * and removeNotification clears it.
     */
    private final static int SAMPLING_NOTIFICATION_ID = 0;

    private Context mContext;

    private WyPort mWyPort;

    private NotificationManager mNotificationManager;

    private SamplerHandler mSamplerHandler;

    /**
     * Read on every tick; the caller's set is stored by reference, so later changes to it affect
     * the next tick.
     */
    private Set<WyBusValueType> mValuesToRead;

    /**
     * Read by the timer thread on each tick and written by the start task callbacks and by stop().
     */
    private Status mStatus;

    private Trigger mTrigger;

    /**
     * Replaced by every start call, even one ignored because the sampler is not stopped; it
     * becomes the notification's tap action.
     */
    private PendingIntent mContentIntent;

    private Notification mNotification;

    // Concurrent, so addDevice can store a device while the sampler thread iterates the map.
    private ConcurrentHashMap<WyBusDevice, ConnectedDevice> mConnectedDevices;

    /**
     * Passed with every read request; doInBackground assigns it from the trigger mode before the
     * timer is started.
     */
    private TransferMessageHandler mTransferMessageHandler;

    private int mPendingMessagesPerDevice = DEFAULT_PENDING_MESSAGES_PER_DEVICE;

    private TriggerMode mTriggerMode;

    /**
     * Kept so cancelStart can cancel the current start and addDevice can wait for it.
     */
    private AsyncTask<Void, Void, Boolean> mAsyncStartTask;

    /**
     * Begins Stopped with an empty device map; the notification manager is fetched once from the
     * given context.
     */
    public Sampler(Context context, WyPort wyPort, SamplerHandler samplerHandler) {

        mContext = context;

        mWyPort = wyPort;

        mSamplerHandler = samplerHandler;

        mStatus = Status.Stopped;

        mConnectedDevices = new ConcurrentHashMap<>();

        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    }

    /**
     * Starting covers the time the start task spends connecting devices; Running means the timer
     * has been scheduled.
     */
    public enum Status {
        Stopped,
        Starting,
        Running
    }

    private enum Trigger {
        Waiting,
        Collecting,
        Done
    }

    // Created by startRunnable and shut down by stopRunnable, so a stopped sampler keeps no thread.
    private ScheduledExecutorService exec;

    /**
     * Handle to the fixed-rate schedule, used by stopRunnable to cancel further runs.
     */
    private Future<?> future;


    /**
     * Timer body, run every TIMER_INTERVALL_MS on the executor's single thread.
     */
    private final Runnable runnable = new Runnable() {

        @Override
        public void run() {
            // Every exception is caught, because an exception escaping a scheduleAtFixedRate task
            // suppresses all of its later runs.
            try {

                switch (mStatus) {
                    case Stopped:
                        return;
                    // Falls through into Running, so this tick also polls.
                    case Starting:
                        log("Started");
                        Thread.currentThread().setName("Sampler thread");
                        mStatus = Status.Running;
                        mSamplerHandler.sendSamplerStarted();
                    case Running:
                        break;
                }

                // Called on every tick before any new request is sent.
                mWyPort.checkMessageTimeouts();

                // ConcurrentHashMap iteration is weakly consistent, so a device added during this
                // loop may or may not be polled in this pass.
                for (ConnectedDevice connectedDevice : mConnectedDevices.values()) {
                    if ((connectedDevice.pendingMessageCount < mPendingMessagesPerDevice)) {
                        if (mValuesToRead.contains(WyBusValueType.DisplayAngle)) {
                            sendReadDisplayAngleMessage(connectedDevice);
                        }
                        if (mValuesToRead.contains(WyBusValueType.Temperature)) {
                            sendReadTemperatureValueMessage(connectedDevice);
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Takes a message from the TransferMessage pool and counts it as pending; the untriggered
        // handler's postMessageHandling takes the count back down.
        private void sendReadDisplayAngleMessage(ConnectedDevice connectedDevice) {
            TransferMessage transferMessage = TransferMessage.obtain();
            transferMessage.setupReadValue(connectedDevice.mWyBusDevice, WyBusValueType.DisplayAngle);
            mWyPort.sendMessage(transferMessage, mTransferMessageHandler);
            connectedDevice.pendingMessageCount++;
        }

        private void sendReadTemperatureValueMessage(ConnectedDevice connectedDevice) {
            TransferMessage transferMessage = TransferMessage.obtain();
            transferMessage.setupReadValue(connectedDevice.mWyBusDevice, WyBusValueType.Temperature);
            connectedDevice.pendingMessageCount++;
            mWyPort.sendMessage(transferMessage, mTransferMessageHandler);
        }
    };


    /**
     * Used in NoTrigger mode: it forwards a reading only when its sequence number differs from the
     * last one stored for that device and value type.
     */
    private final TransferMessageHandler untriggeredTransferMessageHandler = new TransferMessageHandler() {

        @Override
        public void onMessageTimeout(TransferMessage transferMessage) {
            messageTimeout(transferMessage);
        }

        @Override
        public void onMessageReceived(TransferMessage transferMessage) {

            // Requests are only sent for devices in the map, so the reply's device is looked up
            // here to reach its sequence numbers.
            ConnectedDevice connectedDevice = mConnectedDevices.get(transferMessage.getWyBusDevice());

            WyBusValue receivedValue = transferMessage.getWyBusValue();

            // A reply that carries no value forwards nothing.
            if (receivedValue != null) {
                switch (receivedValue.getWyBusValueType()) {
                    case DisplayAngle:
                        // If the stored DisplayAngle number is 7, a reply numbered 7 is dropped as
                        // a repeat, while 8 is stored and forwarded. Stored numbers start at 0, so
                        // a first reply numbered 0 is dropped.
                        if (connectedDevice.checkIsNewSequenceNumberAndChangeCurrent(WyBusValueType.DisplayAngle,
                                transferMessage.getIncomingData().getSequenceNumber())) {
                            mSamplerHandler.sendDisplayAngleReceived(receivedValue);
                        }
                        break;
                    case Temperature:
                        if (connectedDevice.checkIsNewSequenceNumberAndChangeCurrent(WyBusValueType.Temperature,
                                transferMessage.getIncomingData().getSequenceNumber())) {
                            mSamplerHandler.sendTemperatureValueReceived(receivedValue);
                        }
                        break;
                }
            }
        }

        @Override
        protected void postMessageHandling(TransferMessage transferMessage) {
            // Frees one pending slot for this device before the base handling runs, so the next
            // tick may send to it again.
            mConnectedDevices.get(transferMessage.getWyBusDevice()).pendingMessageCount--;
            super.postMessageHandling(transferMessage);
        }
    };

    /**
     * Used for OneShot and AutoTrigger: replies are only logged with the current trigger state.
     * This handler does not override postMessageHandling, so it does not lower pending counts.
     */
    private final TransferMessageHandler mTriggeredTransferMessageHandler = new TransferMessageHandler() {

        @Override
        public void onMessageTimeout(TransferMessage transferMessage) {
            messageTimeout(transferMessage);
        }

        @Override
        public void onMessageReceived(TransferMessage transferMessage) {
            log("" + mTrigger);
        }
    };

    private void messageTimeout(TransferMessage transferMessage) {

    }

    /**
     * A new single-thread scheduler is made on each start; the first tick runs at once (delay 0)
     * and then every TIMER_INTERVALL_MS.
     */
    private void startRunnable() {
        log("Starting sampler timer");
        exec = Executors.newSingleThreadScheduledExecutor();
        future = exec.scheduleAtFixedRate(runnable, 0, TIMER_INTERVALL_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * cancel(false) stops further runs without interrupting a tick already in progress; shutdown()
     * then lets the executor's thread end.
     */
    private void stopRunnable() {
        future.cancel(false);
        while (!future.isDone()) {
            Thread.yield();
        }
        exec.shutdown();
    }

    public void setValuesToRead(Set<WyBusValueType> wyBusValueTypes) {
        mValuesToRead=wyBusValueTypes;
    }

    /**
     * Same as an untriggered start with no notification tap action.
     */
    public void start () {
        start (TriggerMode.NoTrigger, null);
    }

    public void start(TriggerMode triggerMode, PendingIntent contentIntent) {
        asyncStart(triggerMode, contentIntent);
    }

    /**
     * An AsyncTask can be executed only once, so a new task is built for each start.
     */
    private AsyncTask<Void, Void, Boolean> getNewStartTask() {

        return new AsyncTask<Void, Void, Boolean>() {

            // Runs on the calling thread inside execute(), so the status is already Starting when
            // start() returns.
            @Override
            protected void onPreExecute() {
                log("Starting");
                mStatus = Sampler.Status.Starting;
            }

            @Override
            protected Boolean doInBackground(Void... params) {

                log("Trigger mode: " + mTriggerMode.toString());

                switch (mTriggerMode) {
                    case OneShot:
                    case AutoTrigger:
                        mTransferMessageHandler = mTriggeredTransferMessageHandler;
                        break;
                    case NoTrigger:
                        mTransferMessageHandler = untriggeredTransferMessageHandler;
                        break;
                }

                boolean allDevicesConnected = true;

                // A failed device is reported and the loop goes on, so the remaining devices are
                // still tried, but the start as a whole fails.
                for (ConnectedDevice connectedDevice : mConnectedDevices.values()) {
                    try {
                        mWyPort.connectDevice(connectedDevice.mWyBusDevice, this);
                        mSamplerHandler.sendDeviceConnected(connectedDevice.mWyBusDevice);
                    } catch (IOException e) {
                        mSamplerHandler.sendDeviceNotConnected(connectedDevice.mWyBusDevice);
                        allDevicesConnected = false;
                    }
                    // Checked after each device, so a cancel takes effect between connections;
                    // AsyncTask then calls onCancelled instead of onPostExecute.
                    if(isCancelled()) {
                        return allDevicesConnected;
                    }
                }

                return allDevicesConnected;
            }

            @Override
            protected void onPostExecute(Boolean result) {

                // Runs on the main thread; the status becomes Running before the timer's first
                // tick.
                if (result) {
                    mStatus = Sampler.Status.Running;
                    startRunnable();
                    showNotification();
                    mSamplerHandler.sendSamplerStarted();
                } else {
                    // Going back to Stopped lets a later start call be accepted again.
                    mStatus=Sampler.Status.Stopped;
                    mSamplerHandler.sendStartFailed();
                }
            }

            @Override
            protected void onCancelled() {
                // Disconnects through the port, reports every stored device as not connected and
                // returns to Stopped.
                mWyPort.disconnectAllDevices();
                for (ConnectedDevice connectedDevice : mConnectedDevices.values()) {
                    mSamplerHandler.sendDeviceNotConnected(connectedDevice.mWyBusDevice);
                }
                mStatus = Sampler.Status.Stopped;
                mSamplerHandler.sendStartFailed();
            }
        };
    }

    /**
     * While Starting or Running, the call only replaces the content intent; trigger mode and task
     * are left as they are.
     */
    private void asyncStart(TriggerMode triggerMode, PendingIntent contentIntent) {
        mContentIntent = contentIntent;
        if (mStatus == Status.Stopped) {
            mTriggerMode = triggerMode;
            mAsyncStartTask = getNewStartTask();
            mAsyncStartTask.execute();
        }
    }


    /**
     * Acts only while Starting. cancel(false) returns true only if the task had not yet completed,
     * and the get calls then report the cancellation through CancellationException.
     */
    public void cancelStart() {
        if (mStatus == Status.Starting) {
            log("Cancel start ");
            if (mAsyncStartTask.cancel(false)) {
                try {
                    log("try nice cancel, timeout in 5s");
                    mAsyncStartTask.get(5, TimeUnit.SECONDS);
                } catch (CancellationException e) {
                    log("Cancelled");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (TimeoutException e) {
                    log("nice cancel has failed. Try force quit.");
                    if (mAsyncStartTask.cancel(true)) {
                        try {
                            mAsyncStartTask.get();
                        } catch (CancellationException e1) {
                            log("Cancelled");
                        } catch (Exception e1) {
                        }
                    }
                }
            }
        }
    }


    /**
     * Lists the serial number of each connected base device on its own line and posts the result
     * as the sampling notification.
     */
    @SuppressLint("NewApi")
	private void showNotification() {
        Notification.Builder notificationBuilder;
        StringBuilder message = new StringBuilder();

        for (WyBusDevice device : mWyPort.getListOfConnectedBaseDevices()) {
            message.append('\n').append(device.getSerialNumber());
        }

        // API 10 and lower use the old constructor, which sets only icon and title, with no device
        // list or tap action. API 11 to 15 use getNotification(), and API 16 and up add a
        // BigTextStyle.
        if (Build.VERSION.SDK_INT <= 10) {
            mNotification = new Notification(
                    R.drawable.notification_icon_sampler,
                    mContext.getString(R.string.sampler_notification_title), 0);
        } else {
            notificationBuilder = new Notification.Builder(mContext)
                    .setContentTitle(mContext.getString(R.string.sampler_notification_title))
                    .setContentText(message.toString())
                    .setContentIntent(mContentIntent)
                    .setSmallIcon(R.drawable.notification_icon_sampler);

            if (Build.VERSION.SDK_INT < 16) {
                mNotification = notificationBuilder.getNotification();
            } else {
                // With two devices, the big text is the header string followed by two serial
                // numbers, each on a new line.
                message.insert(0, mContext.getString(R.string.sampler_notification_big_message_header));
                notificationBuilder.setStyle(new Notification.BigTextStyle()
                        .bigText(message));
                mNotification = notificationBuilder.build();
            }
        }
        // Plain assignment replaces any flags the builder set with FLAG_ONGOING_EVENT alone, which
        // keeps the user from swiping the notification away.
        mNotification.flags = Notification.FLAG_ONGOING_EVENT;
        try {
            mNotificationManager.notify(SAMPLING_NOTIFICATION_ID, mNotification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void removeNotification() {
        mNotificationManager.cancel(SAMPLING_NOTIFICATION_ID);
    }

    /**
     * Null is ignored. The fall-through means every state ends by storing the device, unless its
     * connection fails. Adding a device again replaces its entry and resets its counter and
     * sequence numbers.
     */
    public void addDevice(WyBusDevice wyBusDevice) {
        log("Adding device: " + wyBusDevice);
        if (wyBusDevice != null) {
            // While Running, the device is connected at once; while Stopped, it is only stored and
            // gets connected by the next start task.
            switch (mStatus) {
                case Starting:
                    // Wait for end of starting. get() returns once the start task's work is done,
                    // without the main thread, where onPostExecute runs.
                    try {
                        mAsyncStartTask.get();
                    } catch (Exception e) {
                    }
                    // fall-through
                case Running:
                    try {
                        // A device that cannot be connected is reported and not added.
                        mWyPort.connectDevice(wyBusDevice, null);
                    } catch (IOException e) {
                        mSamplerHandler.sendDeviceNotConnected(wyBusDevice);
                        return;
                    }
                    // fall-through
                case Stopped:
                    mConnectedDevices.put(wyBusDevice, new ConnectedDevice(wyBusDevice));
            }
        }
    }

    /**
     * stop() runs first, which disconnects the devices when Running, and only then are the entries
     * dropped.
     */
    public void removeAllDevices() {
        this.stop();
        mConnectedDevices.clear();
    }

    public void resetTrigger() {
        mTrigger = Trigger.Waiting;
    }

    /**
     * While Starting, only the start task is cancelled, and its onCancelled reports the result.
     * While Running, the timer is stopped before the devices are disconnected, so no further tick
     * sends to them.
     */
    public void stop() {
        log("stop()");
        switch (mStatus) {
            case Starting:
                cancelStart();
                break;
            case Running:
                stopRunnable();
                mWyPort.disconnectAllDevices();
                mSamplerHandler.sendSamplerStopped();
                mStatus = Status.Stopped;
                removeNotification();
                break;
            case Stopped:
                break;
        }
    }

    /**
     * True only while Running; a sampler that is still Starting counts as not connected.
     */
    public boolean isConnected() {
        return (mStatus == Status.Running);
    }

    public boolean isConnected(WyBusDevice wyBusDevice) {
        return (isConnected() && mConnectedDevices.containsKey(wyBusDevice));
    }

    /**
     * Returns false without sending unless Running; true only means the message was handed to the
     * port, not that it arrived.
     */
    public boolean sendMessageWithNoAnswer(TransferMessage transferMessage) {
        boolean success = false;
        if (mWyPort != null) {
            if (isConnected()) {
                mWyPort.sendMessageWithNoAnswer(transferMessage);
                success = true;
            }
        }
        return success;
    }

    public void setPendingMessagesPerDevice(int pendingMessagesPerDevice) {
        mPendingMessagesPerDevice = pendingMessagesPerDevice;
    }

    /**
     * The value is multiplied by 1,000,000 in int arithmetic, so 250 becomes 250,000,000, and
     * inputs above 2147 overflow.
     */
    public void setPendingMessageTimeout(int timeoutMs) {
        ConnectionMessage.setTimeout(timeoutMs * 1000000);
    }

    private static void log(String s) {
        Log.i("Sampler", s);
    }

    /**
     * Per-device bookkeeping: a count of unanswered requests and the last sequence number seen for
     * each value type.
     */
    public class ConnectedDevice {
        private WyBusDevice mWyBusDevice;
        private int[] mSequenceNumbers;
        public int pendingMessageCount;

        public ConnectedDevice(final WyBusDevice wyBusDevice) {
            this.mWyBusDevice = wyBusDevice;

            this.pendingMessageCount = 0;

            // One slot per WyBusValueType, indexed by ordinal and starting at 0.
            mSequenceNumbers = new int[WyBusValueType.values().length];

        }

        public int getSequenceNumber(WyBusValueType wyBusValueType) {
            return mSequenceNumbers[wyBusValueType.ordinal()];
        }

        public void setSequenceNumber(WyBusValueType wyBusValueType, int sequenceNumber) {
            this.mSequenceNumbers[wyBusValueType.ordinal()] = sequenceNumber;
        }

        /**
         * Any number that differs from the stored one counts as new, including a smaller one, and
         * then replaces it.
         */
        public boolean checkIsNewSequenceNumberAndChangeCurrent(WyBusValueType wyBusValueType, int sequenceNumber) {
            boolean newSequenceNumber = false;
            if (sequenceNumber != getSequenceNumber(wyBusValueType)) {
                setSequenceNumber(wyBusValueType, sequenceNumber);
                newSequenceNumber = true;
            }
            return newSequenceNumber;
        }
    }
}
