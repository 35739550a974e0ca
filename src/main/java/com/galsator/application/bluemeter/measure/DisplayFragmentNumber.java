/*
 * Passes the X reading on a single axis to a ViewNumber from the inflated layout. The X device is
 * stored and applied at inflation, or forwarded at once when the view exists. Y is unused, and no
 * start or stop is issued to the view.
 */
package com.galsator.application.bluemeter.measure;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsator.application.bluemeter.R;
import com.galsator.library.wybus.devices.WyBusDevice;

public class DisplayFragmentNumber extends DisplayFragment {

    private ViewNumber mViewNumberX;

    private WyBusDevice mWyBusDeviceX;


    public DisplayFragmentNumber() {
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState
    ) {
        View layout = inflater.inflate(R.layout.fragment_display_number, container, false);
        mViewNumberX = (ViewNumber)layout.findViewById(R.id.viewNumberX);
        if (mViewNumberX != null) {
            mViewNumberX.setWyBusDevice(mWyBusDeviceX);
        }
        return layout;
    }

    public boolean hasXAxis() {
        return true;
    }

    public void setWyBusDeviceX(WyBusDevice wyBusDevice) {
        mWyBusDeviceX = wyBusDevice;
        if (mViewNumberX != null) {
            mViewNumberX.setWyBusDevice(wyBusDevice);
        }
    }

    public void setValueX(double value) {
        if(mViewNumberX != null) {
            // A value set before the view exists is dropped rather than kept for later.
            mViewNumberX.setValues(value);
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
        // Assumes viewNumberX was found in the layout; otherwise this throws.
        mViewNumberX.notifyDisplayUnitChanged();
    }
}
