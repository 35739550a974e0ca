/*
 * Holds one decoded reading as TransferMessage.getWyBusValue builds it: the device, the value
 * type, the value, the reception time in nanoseconds and the key-pressed flag from the reply. The
 * constructor sets every field once, and the class only reads them afterwards.
 */
package com.galsator.library.wybus;

import com.galsator.library.wybus.devices.WyBusDevice;

public class WyBusValue {

    private WyBusDevice mWyBusDevice;
    private long mReceptionNanoTime;
    private double mValue;
    private WyBusValueType mValueType;
    private boolean mKeyPressed;

    public WyBusValue(WyBusDevice wyBusDevice, WyBusValueType valueType, double value, long receptionNanoTime, boolean keyPressed) {
        mWyBusDevice = wyBusDevice;
        mValueType = valueType;
        mValue = value;
        mReceptionNanoTime = receptionNanoTime;
        mKeyPressed = keyPressed;
    }

    public WyBusDevice getWyBusDevice() {
        return mWyBusDevice;
    }

    public WyBusValueType getWyBusValueType() {
        return mValueType;
    }

    public double getValue() {
        return mValue;
    }

    public long getReceptionTimeNanoSeconds() {
        return mReceptionNanoTime;
    }

    public boolean getKeyPressed() {
        return mKeyPressed;
    }
}
