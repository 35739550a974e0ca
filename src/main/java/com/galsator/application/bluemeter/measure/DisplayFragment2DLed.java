/*
 * Shows the X and Y readings together on one ViewLed found in the inflated layout. The latest
 * value of both axes is kept in a two-slot array, and the whole array goes to the view on every
 * update. The view's updates are started in onStart and stopped in onStop.
 */
package com.galsator.application.bluemeter.measure;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsator.application.bluemeter.R;
import com.galsator.library.wybus.devices.WyBusDevice;

public class DisplayFragment2DLed extends DisplayFragment {

    private ViewLed mViewLedCross;

    private WyBusDevice mWyBusDeviceX;
    private WyBusDevice mWyBusDeviceY;

    /**
     * Slot 0 holds X and slot 1 holds Y; both stay 0 until their first update.
     */
    private double[] mCurrentValues = new double[2];


    public DisplayFragment2DLed() {
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState
    ) {
        // The view receives only the X device, as stored at this moment; setWyBusDeviceX does not
        // forward later changes to a view that already exists.
        View layout = inflater.inflate(R.layout.fragment_display_ledcross, container, false);
        mViewLedCross = (ViewLed) layout.findViewById(R.id.viewTarget);
        if (mViewLedCross != null) {
            mViewLedCross.setWyBusDevice(mWyBusDeviceX);
        }
        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Relies on onCreateView having found viewTarget; a layout without it throws here.
        mViewLedCross.start();
        setZoomLevelLabels();
    }

    @Override
    public void onStop() {
        super.onStop();
        mViewLedCross.stop();
    }

    public boolean hasXAxis() {
        return true;
    }

    public void setWyBusDeviceX(WyBusDevice wyBusDevice) {
        mWyBusDeviceX = wyBusDevice;
    }

    public void setValueX(double value) {
        mCurrentValues[0] = value;
        if (mViewLedCross != null) {
            mViewLedCross.setValues(mCurrentValues);
        }
    }

    public boolean hasYAxis() {
        return true;
    }

    public void setWyBusDeviceY(WyBusDevice wyBusDevice) {
        mWyBusDeviceY = wyBusDevice;
    }

    public void setValueY(double value) {
        mCurrentValues[1] = value;
        if (mViewLedCross != null) {
            mViewLedCross.setValues(mCurrentValues);
        }
    }

    public void notifyZoomLevelChanged() {
        setZoomLevelLabels();
    }

    private void setZoomLevelLabels() {
    }

    public void notifyDisplayUnitChanged() {
        mViewLedCross.notifyDisplayUnitChanged();
    }
}
