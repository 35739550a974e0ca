/*
 * Carries sampler events from any thread to overridable callbacks on the thread that created this
 * object. Each send method wraps an event code and an optional payload in a pooled Message and
 * posts it to the private Handler. The Handler's handleMessage switches on the code, casts msg.obj
 * back to the payload type and calls the matching on-method. Every on-method only logs a warning
 * unless a subclass overrides it, so subclasses need to override only the events they use. The
 * Handler is built with the no-argument constructor, so this object must be created on a thread
 * that has a Looper.
 */
package com.galsator.library.wybus;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galsator.library.wybus.devices.WyBusDevice;

import java.util.List;

public abstract class SamplerHandler {
    /**
     * Event codes carried in Message.what; they must stay distinct, or the switch in handleMessage
     * would send one event to another's callback.
     */
    private static final int SAMPLER_STARTED = 0;
    private static final int START_FAILED = 1;
    private static final int SAMPLER_STOPPED = 2;
    private static final int TRIGGER_RECEIVED = 3;
    private static final int DISPLAY_ANGLE_RECEIVED = 4;
    private static final int TEMPERATURE_VALUE_RECEIVED = 5;
    private static final int TRIGGER_COMPLETE_DISPLAY_ANGLE = 6;
    private static final int TRIGGER_COMPLETE_TEMPERATURE_VALUE = 7;
    private static final int DEVICE_CONNECTED = 8;
    private static final int DEVICE_NOT_CONNECTED = 9;

    /**
     * Bound to the Looper of the creating thread, so the callbacks run there whichever thread
     * called a send method.
     */
    private final Handler mHandler = new Handler() {

        // The List casts cannot be checked at runtime; within this class, only
        // sendTriggerComplete_DisplayAngle and sendTriggerComplete_TemperatureValue attach a List,
        // under their own codes.
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            // A code with no case is ignored.
            switch (msg.what) {
                case SAMPLER_STARTED:
                    onSamplerStarted();
                    break;
                case START_FAILED:
                    onStartFailed();
                    break;
                case SAMPLER_STOPPED:
                    onSamplerStopped();
                    break;
                case TRIGGER_RECEIVED:
                    onTriggerReceived();
                    break;
                case DISPLAY_ANGLE_RECEIVED:
                    onDisplayAngleReceived((WyBusValue) msg.obj);
                    break;
                case TEMPERATURE_VALUE_RECEIVED:
                    onTemperatureValueReceived((WyBusValue) msg.obj);
                    break;
                case TRIGGER_COMPLETE_DISPLAY_ANGLE:
                    onTriggerComplete_DisplayAngles((List<WyBusValue>) msg.obj);
                    break;
                case TRIGGER_COMPLETE_TEMPERATURE_VALUE:
                    onTriggerComplete_TemperatureValues((List<WyBusValue>) msg.obj);
                    break;
                case DEVICE_CONNECTED:
                    onDeviceConnected((WyBusDevice) msg.obj);
                    break;
                case DEVICE_NOT_CONNECTED:
                    onDeviceNotConnected((WyBusDevice) msg.obj);
                    break;
            }
        }
    };

    public void onSamplerStarted() {
        warn("onSamplerStarted() called but not overridden");
    }

    /**
     * The default reads the serial number, so posting a null device for this event would throw
     * here, on the handler thread.
     */
    public void onDeviceConnected(WyBusDevice wyBusDevice) {
        warn("onDeviceConnected(" + wyBusDevice.getSerialNumber() + ") called but not overridden");
    }

    public void onDeviceNotConnected(WyBusDevice wyBusDevice) {
        warn("onDeviceNotConnected(" + wyBusDevice.getSerialNumber() + ") called but not overridden");

    }

    public void onStartFailed() {
        warn("onStartFailed() called but not overridden");
    }

    public void onSamplerStopped() {
        warn("onSamplerStopped() called but not overridden");
    }

    public void onTriggerReceived() {
        warn("onTriggerReceived() called but not overridden");
    }

    public void onDisplayAngleReceived(WyBusValue wyBusValue) {
        warn("onDisplayAngleReceived() called but not overridden");
    }

    public void onTemperatureValueReceived(WyBusValue wyBusValue) {
        warn("onTemperatureValueReceived() called but not overridden");
    }

    public void onTriggerComplete_DisplayAngles(List<WyBusValue> displayAngles) {
        warn("onTriggerComplete_DisplayAngles() called but not overridden");
    }

    public void onTriggerComplete_TemperatureValues(List<WyBusValue> temperatureValues) {
        warn("onTriggerComplete_TemperatureValues() called but not overridden");
    }

    /**
     * Message.obtain reuses a pooled message, which the Looper recycles after dispatch, so it must
     * not be kept after sending.
     */
    public final void sendSamplerStarted() {
        Message message = Message.obtain();
        message.what = SAMPLER_STARTED;
        mHandler.sendMessage(message);
    }

    public final void sendDeviceConnected(WyBusDevice wyBusDevice) {
        Message message = Message.obtain();
        message.what = DEVICE_CONNECTED;
        message.obj = wyBusDevice;
        mHandler.sendMessage(message);
    }

    public final void sendDeviceNotConnected(WyBusDevice wyBusDevice) {
        Message message = Message.obtain();
        message.what = DEVICE_NOT_CONNECTED;
        message.obj = wyBusDevice;
        mHandler.sendMessage(message);
    }

    public final void sendStartFailed() {
        Message message = Message.obtain();
        message.what = START_FAILED;
        mHandler.sendMessage(message);
    }

    public final void sendSamplerStopped() {
        Message message = Message.obtain();
        message.what = SAMPLER_STOPPED;
        mHandler.sendMessage(message);
    }


    /**
     * The value is passed by reference, so the callback sees the object as it is when the callback
     * runs, not as it was when sent.
     */
    public final void sendDisplayAngleReceived(WyBusValue value) {
        Message message = Message.obtain();
        message.what = DISPLAY_ANGLE_RECEIVED;
        message.obj = value;
        mHandler.sendMessage(message);
    }


    public final void sendTemperatureValueReceived(WyBusValue value) {
        Message message = Message.obtain();
        message.what = TEMPERATURE_VALUE_RECEIVED;
        message.obj = value;
        mHandler.sendMessage(message);
    }

    public final void sendTriggerReceived() {
        Message message = Message.obtain();
        message.what = TRIGGER_RECEIVED;
        mHandler.sendMessage(message);
    }

    /**
     * The list is passed by reference, so the sender should not change it after this call.
     */
    public final void sendTriggerComplete_DisplayAngle(List<WyBusValue> displayAngles) {
        Message message = Message.obtain();
        message.what = TRIGGER_COMPLETE_DISPLAY_ANGLE;
        message.obj = displayAngles;
        mHandler.sendMessage(message);
    }

    public final void sendTriggerComplete_TemperatureValue(List<WyBusValue> temperatureValues) {
        Message message = Message.obtain();
        message.what = TRIGGER_COMPLETE_TEMPERATURE_VALUE;
        message.obj = temperatureValues;
        mHandler.sendMessage(message);
    }

    /**
     * Logs at warning level under the tag SamplerHandler; the default callbacks use it to flag
     * events that no subclass handles.
     */
    private static void warn (String warning) {
        Log.w("SamplerHandler", warning);
    }
}
