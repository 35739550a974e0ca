/*
 * Feeds the X reading on a single axis to a ViewLed from the inflated layout. The X device is
 * stored and applied at inflation, and forwarded at once when the view already exists; Y is not
 * used. It overrides neither onStart nor onStop, so it starts and stops nothing on the view.
 */
package com.galsator.application.bluemeter.measure;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsator.application.bluemeter.R;
import com.galsator.library.wybus.devices.WyBusDevice;

public class DisplayFragmentLed extends DisplayFragment {

    private ViewLed mViewLed;

    private WyBusDevice mWyBusDeviceX;

    public DisplayFragmentLed() {
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState
    ) {
        View layout = inflater.inflate(R.layout.fragment_display_led, container, false);
        mViewLed = (ViewLed)layout.findViewById(R.id.viewLed);
        if (mViewLed != null) {
            mViewLed.setWyBusDevice(mWyBusDeviceX);
        }
        return layout;
    }

    public boolean hasXAxis() {
        return true;
    }

    public void setWyBusDeviceX(WyBusDevice wyBusDevice) {
        mWyBusDeviceX = wyBusDevice;
        if (mViewLed != null) {
            mViewLed.setWyBusDevice(mWyBusDeviceX);
        }
    }

    public void setValueX(double value) {
        if(mViewLed != null) {
            // Values arriving before the view exists are dropped, not kept.
            mViewLed.setValues(value);
        }
    }

    public boolean hasYAxis() {
        return false;
    }

    public void setWyBusDeviceY(WyBusDevice wyBusDevice) {
    }

    public void setValueY(double value) {
    }

    public void notifyZoomLevelChanged() {
    }

    public void notifyDisplayUnitChanged() {
        // Assumes viewLed was found in the layout.
        mViewLed.notifyDisplayUnitChanged();
    }
}
